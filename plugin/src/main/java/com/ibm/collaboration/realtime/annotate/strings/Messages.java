/*
 * Holds the user-visible texts of the annotate plug-in's link dialog as public static String
 * fields. The static block passes BUNDLE_NAME and this class to the initializeMessages method
 * inherited through RtcMessages, so callers only read the fields.
 */
package com.ibm.collaboration.realtime.annotate.strings;

import com.ibm.collaboration.realtime.ui.RtcMessages;

public class Messages extends RtcMessages {

	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.annotate.strings.messages"; //$NON-NLS-1$

	public static String insert_link_title;
	public static String insert_link_group;
	public static String insert_link_instruct;
	public static String insert_link_url;
	public static String insert_link_name;
	public static String insert_link_paste;
	public static String right_click;
	public static String linkify_tooltip;
	public static String linkify_edit;
	public static String linkify_open;
	/**
	 * The dialog binds this with NLS.bind, passing the URL as argument 0 and the HTML-escaped link
	 * name as argument 1.
	 */
	public static String linkHtml;
	public static String insert_link_tip;
    public static String invalidUrlText;
    public static String invalidUrlMessage;

	/**
	 * Private so the class is never instantiated and only its static fields are used.
	 */
	private Messages() {
	}

	static {
		// Initialize resource bundle
		initializeMessages( BUNDLE_NAME, Messages.class );
	}
}
