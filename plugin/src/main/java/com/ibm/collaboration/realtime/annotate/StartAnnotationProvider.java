/*
 * Creates the plugin's annotation providers when the hub view's creation message arrives,
 * returning true only for that message and false for all others.
 */
package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;

public class StartAnnotationProvider extends MessageEventAdapter
{
	@Override
	public boolean handleMessageEvent(MessageEvent messageEvent)
	{
		if(messageEvent.matches(MessageEventConstants.ImHubViewCreated))
		{
			EclipsePlugin.getDefault().createAnnotationProviders();
			return(true);
		}
		return(false);
	}
}
