package com.ibm.collaboration.realtime.magiccarpet;

/**
 * Stand-in for the host client's message event: a named signal.
 */
public class MessageEvent {
	private final String type;

	public MessageEvent(String type) {
		this.type = type;
	}

	public boolean matches(String eventType) {
		return type.equals(eventType);
	}
}
