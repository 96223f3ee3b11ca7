package com.ibm.collaboration.realtime.chat;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Stand-in for the host client program: starts the workbench with one chat window.
 */
public class ChatApplication implements IApplication {
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new ChatWorkbenchAdvisor());
			return EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
	}
}
