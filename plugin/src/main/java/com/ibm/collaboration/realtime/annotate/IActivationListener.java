/*
 * Callback receiving an ActivationEvent when an annotation is activated.
 */
package com.ibm.collaboration.realtime.annotate;

public interface IActivationListener
{
	public void activated(ActivationEvent activationEvent);
}
