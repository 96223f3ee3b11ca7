package com.ibm.collaboration.realtime.ui.util;

/**
 * Stand-in for the host client's HTML helpers: escaping plain text for HTML, and undoing that
 * escaping in an attribute value taken from HTML.
 */
public class HTMLUtils {
	private static final String[][] ENTITIES = { { "&", "&amp;" }, { "<", "&lt;" }, { ">", "&gt;" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "\"", "&quot;" }, { "'", "&#39;" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public static String convertPlainTextToHTML(String text) {
		for (String[] entity : ENTITIES) {
			text = text.replace(entity[0], entity[1]);
		}
		return text;
	}

	public static String urlDecodeSpecial(String text) {
		for (int i = ENTITIES.length - 1; i >= 0; i--) {
			text = text.replace(ENTITIES[i][1], ENTITIES[i][0]);
		}
		return text;
	}
}
