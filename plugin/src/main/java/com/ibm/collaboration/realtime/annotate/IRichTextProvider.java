/*
 * Marker interface that declares no methods.
 */
package com.ibm.collaboration.realtime.annotate;

public interface IRichTextProvider
{
}
