package com.ibm.collaboration.realtime.im.community;

/**
 * Stand-in for the host client's community listener, registered through the host's
 * communityListeners extension point.
 */
public interface CommunityListener {
	void handleCommunityLoginEvent(CommunityLoginEvent event);

	void handleCommunityServiceEvent(CommunityServiceEvent event);

	void handleCommunityStatusEvent(CommunityStatusEvent event);

	void handleCommunityLifecycleEvent(CommunityLifecycleEvent event);
}
