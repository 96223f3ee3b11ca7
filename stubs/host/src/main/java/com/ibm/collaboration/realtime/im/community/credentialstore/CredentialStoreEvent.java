package com.ibm.collaboration.realtime.im.community.credentialstore;

/**
 * Stand-in for the host client's credential store event; types 1 and 2 mean credentials were
 * stored or changed.
 */
public class CredentialStoreEvent {
	private final int type;

	public CredentialStoreEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
