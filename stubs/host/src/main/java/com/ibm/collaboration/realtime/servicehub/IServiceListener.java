package com.ibm.collaboration.realtime.servicehub;

/**
 * Stand-in for the host client's service listener, registered through the host's
 * serviceListeners extension point.
 */
public interface IServiceListener {
	void handleServiceEvent(ServiceEvent serviceEvent);
}
