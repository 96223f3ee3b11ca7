/*
 * Callback receiving an ActivationEvent through activateSelection, used for opening links.
 */
package com.ibm.collaboration.realtime.annotate;

public interface IReadOnlyListener 
{
	public void activateSelection(ActivationEvent event);
}
