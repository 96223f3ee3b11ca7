package com.ibm.collaboration.realtime.chat;

import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.credentialstore.CredentialStoreEvent;
import com.ibm.collaboration.realtime.im.community.credentialstore.ICredentialStoreListener;
import com.ibm.collaboration.realtime.im.community.credentialstore.ICredentialStoreMgr;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.servicehub.IServiceListener;
import com.ibm.collaboration.realtime.servicehub.ServiceEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Stand-in for the host client's start-up: opens the chat window, then fires the host's signals
 * at the listeners registered on its extension points, in the order the client gives them: the
 * credential store service is available, the hub view is created, the user is logged in, the
 * credentials are stored.
 */
public class ChatWorkbenchAdvisor extends WorkbenchAdvisor {
	private static final Logger logger = Logger.getLogger(ChatWorkbenchAdvisor.class.getName());

	@Override
	public String getInitialWindowPerspectiveId() {
		return "com.ibm.collaboration.realtime.chat.perspective"; //$NON-NLS-1$
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			@Override
			public void preWindowOpen() {
				getWindowConfigurer().setInitialSize(new Point(640, 480));
				getWindowConfigurer().setTitle("Chat"); //$NON-NLS-1$
			}
		};
	}

	@Override
	public void postStartup() {
		CredentialStore store = new CredentialStore();
		for (Object listener : listeners("serviceListeners")) { //$NON-NLS-1$
			((IServiceListener) listener).handleServiceEvent(new ServiceEvent(ICredentialStoreMgr.SVC_TYPE, 1, store));
		}
		for (Object listener : listeners("messageEventListeners")) { //$NON-NLS-1$
			((MessageEventAdapter) listener).handleMessageEvent(new MessageEvent(MessageEventConstants.ImHubViewCreated));
		}
		for (Object listener : listeners("communityListeners")) { //$NON-NLS-1$
			((CommunityListener) listener).handleCommunityLoginEvent(new CommunityLoginEvent(1));
		}
		store.fire(new CredentialStoreEvent(1));
	}

	private static List<Object> listeners(String extensionPoint) {
		List<Object> listeners = new ArrayList<Object>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.ibm.collaboration.realtime.chat", extensionPoint)) { //$NON-NLS-1$
			try {
				listeners.add(element.createExecutableExtension("class")); //$NON-NLS-1$
			} catch (CoreException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		return listeners;
	}

	/** The host's credential store service, reduced to its listeners. */
	private static class CredentialStore implements ICredentialStoreMgr {
		private final List<ICredentialStoreListener> listeners = new ArrayList<ICredentialStoreListener>();

		public void addCredentialStoreListener(ICredentialStoreListener listener) {
			listeners.add(listener);
		}

		void fire(CredentialStoreEvent event) {
			for (ICredentialStoreListener listener : listeners) {
				listener.handleCredentialStoreEvent(event);
			}
		}
	}
}
