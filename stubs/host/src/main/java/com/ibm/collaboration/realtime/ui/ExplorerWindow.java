package com.ibm.collaboration.realtime.ui;

import java.util.logging.Logger;

import org.eclipse.swt.program.Program;

/**
 * Stand-in for the host client's browser window: logs the URL and hands it to the system browser.
 */
public class ExplorerWindow {
	private static final Logger logger = Logger.getLogger(ExplorerWindow.class.getName());

	public static void launchBrowser(String url, String title) {
		logger.info(url);
		Program.launch(url);
	}
}
