package com.ibm.collaboration.realtime.magiccarpet;

/**
 * Stand-in for the host client's message event names.
 */
public interface MessageEventConstants {
	/** The main window of the client has been created. */
	String ImHubViewCreated = "ImHubViewCreated"; //$NON-NLS-1$
}
