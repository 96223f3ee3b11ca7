package com.ibm.collaboration.realtime.annotate;

import java.util.EventObject;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;

/**
 * an event to signal that an annotation has been activated.
 */
public class ActivationEvent extends EventObject {
	private static final long serialVersionUID = -1119714225475229711L;

	/**
	 * Annotation properties.
	 */
	public IAnnotationProperties annotation;
	/**
	 * Position on the underlying StyledText.
	 */
	private final Point relative;

	/**
	 * Position on the screen.
	 */
	private final Point absolute;

	/**
	 * @param aAnnotation the activated annotation
	 * @param aAbsoluteCursorPosition the cursor position on the screen
	 */
	public ActivationEvent(IAnnotationProperties aAnnotation, Point aAbsoluteCursorPosition) {
		// The event source is the StyledText widget; the annotation itself travels in the public
		// field.
		super(aAnnotation.getStyledText());
		this.annotation = aAnnotation;
		absolute = aAbsoluteCursorPosition;
		StyledText styledText = aAnnotation.getStyledText();
		// The screen point is converted to StyledText coordinates once, here; scrolling afterwards
		// does not update it.
		relative = styledText.toControl(absolute);
	}

	/**
	 * Get the absolute cursor position relative to the screen.
	 * @return
	 */
	public Point getAbsoluteCursorPosition() {
		return absolute;
	}

	/**
	 * Get the relative cursor position relative to the StyledText.
	 * @return
	 */
	public Point getRelativeCursorPosition() {
		return relative;
	}
}
