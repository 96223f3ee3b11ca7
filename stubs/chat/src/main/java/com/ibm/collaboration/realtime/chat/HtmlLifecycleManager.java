package com.ibm.collaboration.realtime.chat;

import com.ibm.collaboration.realtime.annotate.AbstractLifecycleManager;
import com.ibm.collaboration.realtime.annotate.HTMLAnnotationProvider;
import com.ibm.collaboration.realtime.annotate.ILifecycleManaged;

/**
 * The lifecycle manager of the HTML provider that the host contributes through the plug-in's
 * annotationProvider extension point.
 */
public class HtmlLifecycleManager extends AbstractLifecycleManager {
	public HtmlLifecycleManager() {
		super(HTMLAnnotationProvider.class);
	}

	@Override
	protected ILifecycleManaged constructInstance() {
		return new HTMLAnnotationProvider();
	}
}
