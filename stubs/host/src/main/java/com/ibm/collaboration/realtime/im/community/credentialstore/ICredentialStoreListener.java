package com.ibm.collaboration.realtime.im.community.credentialstore;

/**
 * Stand-in for the host client's credential store listener.
 */
public interface ICredentialStoreListener {
	void handleCredentialStoreEvent(CredentialStoreEvent event);
}
