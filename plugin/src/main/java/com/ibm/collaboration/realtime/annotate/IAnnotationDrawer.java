/*
 * Callback that paints one annotation with a graphics context inside a rectangle.
 */
package com.ibm.collaboration.realtime.annotate;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public interface IAnnotationDrawer
{
	public void drawAnnotation(IAnnotationProperties annotationProperties, GC gc, Rectangle rectangle);
}
