package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;

/**
 * Stand-in for the host client's SWT helpers.
 */
public class SwtUtils {
	public static boolean isRunningBidiUI() {
		return Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT;
	}
}
