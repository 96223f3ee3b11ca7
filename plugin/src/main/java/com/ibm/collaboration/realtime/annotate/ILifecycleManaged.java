/*
 * Contract for lifecycle-managed objects: each must provide dispose.
 */
package com.ibm.collaboration.realtime.annotate;

public interface ILifecycleManaged
{
	public abstract void dispose();
}
