package com.ibm.collaboration.realtime.im.community.credentialstore;

/**
 * Stand-in for the host client's credential store service.
 */
public interface ICredentialStoreMgr {
	/** The service type under which the credential store is announced. */
	String SVC_TYPE = "com.ibm.collaboration.realtime.im.community.credentialstore.ICredentialStoreMgr"; //$NON-NLS-1$

	void addCredentialStoreListener(ICredentialStoreListener listener);
}
