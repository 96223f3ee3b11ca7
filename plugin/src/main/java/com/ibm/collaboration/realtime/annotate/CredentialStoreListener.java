/*
 * Listens on the service hub until the credential-store manager service appears, then subscribes
 * to that manager. On credential-store events of type 1 or 2, it schedules a background Eclipse
 * job that has the plugin create its annotation providers.
 */
package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.im.community.credentialstore.CredentialStoreEvent;
import com.ibm.collaboration.realtime.im.community.credentialstore.ICredentialStoreListener;
import com.ibm.collaboration.realtime.im.community.credentialstore.ICredentialStoreMgr;
import com.ibm.collaboration.realtime.servicehub.IServiceListener;
import com.ibm.collaboration.realtime.servicehub.ServiceEvent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CredentialStoreListener implements IServiceListener, ICredentialStoreListener {

	@Override
	public void handleCredentialStoreEvent(CredentialStoreEvent event) {
		if(event.getType() == 1 
				|| event.getType() == 2) {
			
			// The work runs in a Job so that handling the event does not block. schedule() returns
			// at once, so providers are created later on a worker thread.
			Job createAnnotationProvidersJob = new Job("StartAnnotes Job") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					EclipsePlugin.getDefault().createAnnotationProviders();					
					return Status.OK_STATUS;
				}				
			};
			createAnnotationProvidersJob.schedule();
		}		
	}

	@Override
	public void handleServiceEvent(ServiceEvent serviceEvent) {
		// compareTo equal to zero means the service type exactly matches the credential-store
		// manager type. Only type-1 events for it trigger the subscription.
		if(ICredentialStoreMgr.SVC_TYPE.compareTo(serviceEvent.getServiceType()) == 0 &&
           serviceEvent.getType() == 1) {
			ICredentialStoreMgr csMgr = (ICredentialStoreMgr)serviceEvent.getService();
			csMgr.addCredentialStoreListener(this);
		}
		
	}

}
