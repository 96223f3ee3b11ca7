package com.ibm.collaboration.realtime.util;

import java.util.logging.Logger;

/**
 * Stand-in for the host client's performance tracker: off unless the system property
 * performance.tracking is true; each event is logged.
 */
public class PerformanceMgr {
	private static final Logger logger = Logger.getLogger(PerformanceMgr.class.getName());

	public static boolean trackPerformanceEvents() {
		return Boolean.getBoolean("performance.tracking"); //$NON-NLS-1$
	}

	public static void trackPerformanceEvent(String name, long time) {
		logger.info(name + " " + time); //$NON-NLS-1$
	}
}
