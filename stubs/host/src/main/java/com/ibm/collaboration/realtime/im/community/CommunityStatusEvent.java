package com.ibm.collaboration.realtime.im.community;

/**
 * Stand-in for one of the host client's community events; the plug-in ignores it.
 */
public class CommunityStatusEvent {
}
