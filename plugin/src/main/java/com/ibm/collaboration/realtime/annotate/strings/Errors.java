/*
 * Declares public static error message fields and passes this class and its errors bundle name to
 * initializeMessages when the class loads.
 */
package com.ibm.collaboration.realtime.annotate.strings;

import com.ibm.collaboration.realtime.ui.RtcMessages;

public class Errors extends RtcMessages
{

	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.annotate.strings.errors";

	/**
	 * Private, so the class cannot be instantiated and its fields are read statically.
	 */
	private Errors()
	{
	}

	public static String styledtext_is_disposed;
	public static String wrong_type_to_compare;

	public static String failed_to_get_provider;

	static
	{
		initializeMessages(BUNDLE_NAME, Errors.class);
	}
}
