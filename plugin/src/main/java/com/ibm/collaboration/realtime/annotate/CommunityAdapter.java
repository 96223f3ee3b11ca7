/*
 * Reacts to community events. Only a login event of type 1 has any effect: it schedules a job that
 * first collects the annotation provider extensions and then creates the providers from them.
 * Service, status and lifecycle events are ignored.
 */
package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Loads the annotation provider extensions after a community login.
 */
public class CommunityAdapter implements CommunityListener {
	
	public void handleCommunityLoginEvent(CommunityLoginEvent event) {
		if (event.getType() == 1) {
			Job job = 
				new Job("AnnotateLoadExtensions") { //$NON-NLS-1$
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						// This must run before createAnnotationProviders, which does nothing until
						// extensions have been collected.
						EclipsePlugin.getDefault().loadExtensions();
						EclipsePlugin.getDefault().createAnnotationProviders();
						return Status.OK_STATUS;
					}
				};
		  // The 5000 ms delay comes before the plugin's own provider-load delay, which defaults to
		  // 3000 ms, so about 8 seconds pass before providers load.
		  job.schedule(5000);
		}
	}

	public void handleCommunityServiceEvent(CommunityServiceEvent event) {}

	public void handleCommunityStatusEvent(CommunityStatusEvent event) {}

	public void handleCommunityLifecycleEvent(CommunityLifecycleEvent event) {}
}
