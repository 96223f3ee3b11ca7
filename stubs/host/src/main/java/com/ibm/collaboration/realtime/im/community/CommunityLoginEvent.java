package com.ibm.collaboration.realtime.im.community;

/**
 * Stand-in for the host client's login event; type 1 means logged in.
 */
public class CommunityLoginEvent {
	private final int type;

	public CommunityLoginEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
