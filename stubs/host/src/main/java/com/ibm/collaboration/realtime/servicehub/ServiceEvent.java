package com.ibm.collaboration.realtime.servicehub;

/**
 * Stand-in for the host client's service event; type 1 means the service is available.
 */
public class ServiceEvent {
	private final String serviceType;
	private final int type;
	private final Object service;

	public ServiceEvent(String serviceType, int type, Object service) {
		this.serviceType = serviceType;
		this.type = type;
		this.service = service;
	}

	public String getServiceType() {
		return serviceType;
	}

	public int getType() {
		return type;
	}

	public Object getService() {
		return service;
	}
}
