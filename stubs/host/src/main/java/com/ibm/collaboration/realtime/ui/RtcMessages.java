package com.ibm.collaboration.realtime.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Stand-in for the host client's message bundle base: subclasses fill their static fields with
 * NLS.initializeMessages from the properties file beside them.
 */
public class RtcMessages extends NLS {
}
