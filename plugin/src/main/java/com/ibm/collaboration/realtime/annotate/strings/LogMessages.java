/*
 * Holds the annotate plug-in's log message texts as public static String fields. The static block
 * has Eclipse NLS fill each field from the logmessages resource bundle by matching the field name
 * to a bundle key, so adding a message means adding both a field and a key with the same name.
 */
package com.ibm.collaboration.realtime.annotate.strings;

import org.eclipse.osgi.util.NLS;

/**
 * The LogMessages Class provides accessors for the annotate log messages.
 */
public class LogMessages extends NLS {

  static {
    // Initialize resource bundle
    NLS.initializeMessages("com.ibm.collaboration.realtime.annotate.strings.logmessages", LogMessages.class); //$NON-NLS-1$
  }

  public static String EclipsePlugin_0;
  public static String EclipsePlugin_1;
  public static String info_EclipsePlugin_2;

  public static String info_starting_plugin;
  public static String info_loading_provider;

  public static String notLoadingAnnotationProvider;
  public static String loadingAnnotationProvidersWithDelay;
  public static String notProcessingAnnotationProviders;

  public static String refreshingAnnotationManagers;

  public static String styledtext_is_disposed;
  public static String wrong_type_to_compare;

  public static String failed_to_get_provider;
}
