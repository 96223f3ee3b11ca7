package com.ibm.collaboration.realtime.annotate;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

/**
 * @see StyleRange
 */
public class AnnotatedRange extends StyleRange {

	/**
	 * replacement is a string which should replace the content of an annotation
	 * if the replacement is not null; useful for annotations which may not want
	 * to store the text in the content
	 */
	public String replacementText;

	/**
	 * local replacement is the replacement we keep with us
	 */
	public String localReplacement;

	/**
	 * what the plain text was before substitution
	 */
	public String plainText;

	/**
	 * Start and length stay 0 and colours null; callers such as removeStyle fill in the public
	 * fields directly.
	 */
	public AnnotatedRange() {
		super();
	}

	public AnnotatedRange(int start, int length, Color foreground,
			Color background) {
		super(start, length, foreground, background);
	}

	public AnnotatedRange(int start, int length, Color foreground,
			Color background, int fontStyle) {
		super(start, length, foreground, background, fontStyle);
	}

	/**
	 * Returns a shallow copy of this style range.
	 *
	 * @return a new AnnotatedRange that is a shallow copy of this instance.
	 */
	@Override
	public Object clone() {
		// The cast holds because clone keeps the runtime class; the strings are shared with the
		// original, not copied.
		AnnotatedRange style = (AnnotatedRange) super.clone();
		style.replacementText = this.replacementText;
		return style;
	}

	/**
	 * Returns a string representation of the receiver.
	 *
	 * For debugging purposes only
	 *
	 * @see StyledText
	 *
	 * @return String The string representation of the style range
	 */
	@Override
	public String toString() {
		// Prints "null" when no replacement text is set.
		return super.toString() + " " + replacementText;
	}
}
