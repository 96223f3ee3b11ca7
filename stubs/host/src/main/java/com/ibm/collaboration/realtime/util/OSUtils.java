package com.ibm.collaboration.realtime.util;

/**
 * Stand-in for the host client's operating system checks, read from os.name.
 */
public class OSUtils {
	private static final String OS = System.getProperty("os.name", "").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$

	public static boolean isMac() {
		return OS.startsWith("mac"); //$NON-NLS-1$
	}

	public static boolean isLinux() {
		return OS.startsWith("linux"); //$NON-NLS-1$
	}

	public static boolean isWin32() {
		return OS.startsWith("windows"); //$NON-NLS-1$
	}
}
