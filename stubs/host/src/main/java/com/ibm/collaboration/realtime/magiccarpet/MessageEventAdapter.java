package com.ibm.collaboration.realtime.magiccarpet;

/**
 * Stand-in for the host client's message event handler, registered through the host's
 * messageEventListeners extension point.
 */
public class MessageEventAdapter {
	/**
	 * @return true when the event was handled; by default it is not
	 */
	public boolean handleMessageEvent(MessageEvent messageEvent) {
		return false;
	}
}
