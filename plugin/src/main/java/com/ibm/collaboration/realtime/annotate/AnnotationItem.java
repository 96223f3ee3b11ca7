package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.ui.util.AnimatedGifTimer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * <code>AnnotationItem</code> handles drawing and determining whether
 * something should be annotated. It has methods that allow the color
 * and font style to be set for the range of text that will be or is
 * being annotated.
 *
 */
public class AnnotationItem implements IAnnotationProperties {

	/**
	 * The provider drawing the annotation.
	 */
	private AnnotationProvider annotationProvider = null;
	/**
	 * Sometimes a separate annotation drawer is used.
	 */
	private IAnnotationDrawer annotationDrawer = null;
	/**
	 * Styled Text managed by this item.
	 */
	private final StyledText annotationOwner;
	/**
	 * Annotated text.
	 */
	private String annotatedText;
	/**
	 * Begining of the text.
	 */
	private int beginIndex;
	/**
	 * End of the text.
	 */
	private int endIndex;
	/**
	 * Shift modifier for the beginning. (Used for scrolling StyledText.
	 */
	private int shiftBegin;
	/**
	 * Shift modifier for the end. (Used for scrolling StyledText.
	 */
	private int shiftEnd;
	/**
	 * Keep track of if it has been draw.
	 */
	private boolean hasDrawn;
	/**
	 * If there is a style explicitly set.
	 */
	private boolean hasSetStyle;
	/**
	 * Foreground color for the style.
	 */
	private Color styleForeground;
	/**
	 * Background color for the style.
	 */
	private Color styleBackground;
	/**
	 * Font Style for the style.
	 */
	private int styleFont;

	/**
	 * the time after which this item can become styled
	 */
	private long displayAfter = 0;

	/**
	 * style range used to style this item.
	 */
	private StyleRange range;
	/**
	 * Properties of the annotation.
	 */
	private Object annotationProviderProperties;

	/**
	 * Constructor.
	 * @param annotationOwner
	 * @param annotatedText
	 * @param beginIndex
	 * @param endIndex
	 */
	public AnnotationItem(StyledText annotationOwner, String annotatedText,
			int beginIndex, int endIndex) {
		this.annotationOwner = annotationOwner;
		this.annotatedText = annotatedText;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		shiftBegin = 0;
		shiftEnd = 0;
		hasDrawn = false;
		hasSetStyle = false;
		annotationProviderProperties = null;

		// By default styling and drawing are allowed at once; setDisplayAfter can move this time
		// later.
		this.displayAfter = System.currentTimeMillis();
	}

	/**
	 * Is this annotation overlapping with the [beginIndex,endIndex] index range provided.
	 * @param rangeBegin begining of range of text.
	 * @param rangeEnd end range of text.
	 * @return
	 */
	public boolean overlapsRange(int rangeBegin, int rangeEnd) {
		// An empty range, such as a caret position, counts only inside or at the ends: for 5..10,
		// position 10 overlaps and 11 does not.
		if (rangeBegin == rangeEnd && (rangeBegin < beginIndex || rangeEnd > endIndex)) {
			return false;
		} else if ((rangeEnd > beginIndex && rangeBegin <= beginIndex)
				|| (rangeBegin < endIndex && rangeEnd >= endIndex)
				|| (rangeBegin >= beginIndex && rangeEnd <= endIndex)) {
			return true;
		}
		// Ranges that only touch do not overlap; for example 0..5 against 5..10 returns false.
		return false;
	}

	/**
	 * Instruct the AnnotationItem to draw the annotation
	 * @param gc SWT graphics context.
	 *
	 */
	public void drawAnnotations(GC gc) {
		// Set even when nothing is drawn below because of a missing drawer, the delay, or the
		// range being off screen.
		hasDrawn = true;

		if (annotationDrawer != null && (displayAfter == 0 || System.currentTimeMillis() >= displayAfter)) {
			// Offsets beyond the widget's character count would make getLocationAtOffset throw
			// IllegalArgumentException.
			if (endIndex <= annotationOwner.getCharCount() && beginIndex <= annotationOwner.getCharCount()) {
				Point loc1 = annotationOwner
						.getLocationAtOffset(beginIndex + shiftBegin);
				Point loc2 = annotationOwner.getLocationAtOffset(endIndex
						- shiftEnd);

				StyleRange range = annotationOwner.getStyleRangeAtOffset(beginIndex + shiftBegin);
				// Image ranges draw themselves, so no line is drawn under them.
				if (range instanceof ImageStyleRange) {
					return;
				}

				// One pixel below the larger of this line's baseline and the widget's default, but
				// no more than the line height; for example baselines 12 and 13 with height 16
				// give 14.
				int baseline = Math.min(Math.max(annotationOwner.getBaseline(beginIndex + shiftBegin) + 1, annotationOwner.getBaseline() + 1), annotationOwner.getLineHeight(beginIndex + shiftBegin));

				// Skipped when the end lies more than a line above the view or the start more than
				// a line below its height.
				if (loc2.y < -annotationOwner.getLineHeight(beginIndex + shiftBegin) || loc1.y - annotationOwner.getLineHeight(beginIndex + shiftBegin) > annotationOwner.getSize().y) {
					// not on screen
					return;
				}

				// A wrapped span that starts partway along a line begins drawing at the left edge
				// of the following line.
				if (loc1.y != loc2.y && loc1.x != 0) {
					loc1 = new Point(0, loc1.y + annotationOwner.getLineHeight(beginIndex + shiftBegin));
				}

				// Each pass draws to the right edge and then moves down one line height plus 2
				// pixels, while at least one more line remains.
				while (loc1.y < loc2.y && loc2.y - loc1.y > baseline) {
					annotationProvider.drawAnnotation(this, gc, new Rectangle(loc1.x, loc1.y + baseline + 2, annotationOwner.getSize().x - loc1.x,
							loc1.y + baseline));
					loc1 = new Point(0, loc1.y
							+ annotationOwner
									.getLineHeight(beginIndex + shiftBegin)
							+ 2);
				}

				// The last segment ends at the x position of the end offset.
				annotationProvider.drawAnnotation(this, gc, new Rectangle(
						loc1.x, loc1.y + baseline, loc2.x - loc1.x, loc1.y + baseline));
			} else {
				return;
			}
		}
	}

	/**
	 * Moves both the begin and the end index, and the style range, by the first amount.
	 * @see IAnnotationProperties#setOffsetModifier(int, int)
	 */
	public void updateOffset(int amountToShiftBegin, int amountToShiftEnd) {
		// The length is kept; for example 5..10 shifted by 3 becomes 8..13.
		beginIndex += amountToShiftBegin;
		endIndex += amountToShiftBegin;
		// The widget moved its own copy of the range with the text.
		if (range != null) {
			range.start += amountToShiftBegin;
		}
	}

	/**
	 * @see IAnnotationProperties#setOffsetModifier(int, int)
	 */
	public void setOffsetModifier(int amountToShiftBegin, int amountToShiftEnd) {
		// Shifts trim what is shown without moving begin or end; for begin 5, end 10 and shifts 1
		// and 2, the shown span is 6..8.
		shiftBegin = amountToShiftBegin;
		shiftEnd = amountToShiftEnd;
	}

	/**
	 * Add style to annotation item.
	 */
	public void addStyle() {
		// Styling waits for the delay and for the text to still reach endIndex; otherwise it is
		// skipped and nothing is recorded.
		if ((displayAfter != 0 && System.currentTimeMillis() < displayAfter) || endIndex > annotationOwner.getCharCount()) {
			return;
		}

		if (hasSetStyle) {
			if (range != null) {
				// A range stored by addStyle(StyleRange) takes precedence over the colours given
				// to setStyle.
				addStyle(range);
			} else {
				AnnotatedRange rangeToModify;
				// SWT.DEFAULT means no font style was given, so the constructor without one is
				// used.
				if(this.styleFont != SWT.DEFAULT) {
					// The length is the text length minus both shifts; for example length 8 with
					// shifts 1 and 2 styles 5 characters from begin + 1.
					rangeToModify = new AnnotatedRange(
							beginIndex + shiftBegin, annotatedText.length() -
							(shiftBegin + shiftEnd), styleForeground,
							styleBackground, styleFont);

					annotationOwner.setStyleRange(rangeToModify);
				} else {
					rangeToModify = new AnnotatedRange(
							beginIndex + shiftBegin, annotatedText.length() -
							(shiftBegin + shiftEnd), styleForeground,
							styleBackground);

					annotationOwner.setStyleRange(rangeToModify);
				}
				// This is true only when the range carries no visible styling; the flag is held
				// per widget, so the last item styled sets it.
				boolean keepStyle = true;
				if(rangeToModify.font != null || rangeToModify.background != null || rangeToModify.foreground != null ||
						rangeToModify.fontStyle != SWT.NORMAL || rangeToModify.strikeout || rangeToModify.underline) {
					keepStyle = false;
				}
				AnnotationManager.getAnnotationManager(annotationOwner).setIsKeepStyle(keepStyle);
			}
		}
	}

	public void removeStyle() {
		if((displayAfter != 0 && System.currentTimeMillis() < displayAfter) || endIndex > annotationOwner.getCharCount()) {
			return;
		}

		// Only a range stored by addStyle(StyleRange) is cleared; colours set through setStyle are
		// not stored, so they stay.
		StyleRange oldRange = getStyle();
		if(oldRange != null) {
			AnnotatedRange rangeToModify = new AnnotatedRange();
			rangeToModify.start = oldRange.start;
			rangeToModify.length = oldRange.length;

			// Colours, font style and underline are reset over the same span; the new range is
			// still an AnnotatedRange.
			rangeToModify.fontStyle = SWT.NORMAL;
			rangeToModify.background = null;
			rangeToModify.foreground = null;
			rangeToModify.underline = false;

			annotationOwner.setStyleRange(rangeToModify);
		}
	}

	/**
	 * @see IAnnotationProperties#addStyle(StyleRange)
	 */
	public void addStyle(StyleRange range) {
		if ((displayAfter != 0 && System.currentTimeMillis() < displayAfter) || endIndex > annotationOwner.getCharCount()) {
			return;
		}

		// The given range must be an AnnotatedRange, because its clone is cast to that type.
		if (hasSetStyle) {

			// should we have the style in order to avoid having to implement handleStyle methods in annotation providers?
			// if we do do we need to do a smart copy here rather than a simple copy? It may work just as well to allow
			// the styles to handled in the AnnotationProvider by over riding the handleStyle method. The further extend
			// the style features down the line we can add to the style item class.
			this.range = (AnnotatedRange) range.clone();
			this.range.background = range.background;
			this.range.foreground = range.foreground;
			this.range.fontStyle = range.fontStyle;
			// The start follows the item's shifted begin, not the caller's start, unless the space
			// rule below applies.
			this.range.start = beginIndex + shiftBegin;

			// When the text contains a space, the caller's start and length take precedence over
			// the item's own position.
			if (annotatedText.indexOf(' ') > -1) {
				// this is to support replacement values
				this.range.length = range.length;
				this.range.start = range.start;
			} else {
				// this must retrieve text from the styled text model
				this.range.length = annotatedText.length() - (shiftBegin + shiftEnd);
				// Shifts longer than the text, for example length 3 with shifts 2 and 2 giving -1,
				// fall back to the caller's length.
				if (this.range.length < 0) {
					this.range.length = range.length;
				}
			}

			this.range.underline = range.underline;

			if (range.metrics != null) { //this kind of sucks, but need to support image styles
				this.range.metrics = range.metrics;
				//TODO: if image style range, make sure line spacing has correct amount of space for image
				this.range.length = 1; //image length is 1 character (replacement character)
			}

			// An existing AnnotatedRange at the same start is replaced over its own span, so a
			// longer old range is cleared entirely.
			StyleRange[] ranges = annotationOwner.getStyleRanges(true);
			//search through the list see if theres anything that needs replacin
			boolean replaced = false;
			if (ranges != null) {
				for (int i = 0; i < ranges.length; i++) {
					if (ranges[i] instanceof AnnotatedRange) {
						if (ranges[i].start == this.range.start) {
							annotationOwner.setStyleRanges(ranges[i].start, ranges[i].length, new int[] {this.range.start, this.range.length}, new StyleRange[] {this.range});
							replaced = true;
						}
					}
				}
			}

			// With no match, the new range is set over its own span.
			if (!replaced) {
				annotationOwner.setStyleRanges(this.range.start, this.range.length, new int[] {this.range.start, this.range.length}, new StyleRange[] {this.range});
			}
			boolean keepStyle = true;
			if(this.range.font != null || this.range.background != null || this.range.foreground != null ||
					this.range.fontStyle != SWT.NORMAL || this.range.strikeout || this.range.underline) {
				keepStyle = false;
			}
			AnnotationManager.getAnnotationManager(annotationOwner).setIsKeepStyle(keepStyle);
		}
	}

	/**
	 * Does the annotation begin after this index. E.g. should this annotation be displayed.
	 * @param offset the start index used when scrolling the StyledText
	 * @return
	 */
	public boolean beginsAfter(int offset) {
		// Uses raw indices without the shifts; for 5..10, offset 5 returns true and offset 6
		// returns false.
		if (beginIndex >= offset) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Is the annotation visible
	 * @param offset the start index used when scrolling the StyledText
	 * @return
	 */
	public boolean endsAfter(int offset) {
		// The comparison is strict: for an annotation ending at 10, offset 10 returns false.
		if (endIndex > offset) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see IAnnotationProperties#getAnnotationProvider()
	 */
	public AnnotationProvider getAnnotationProvider() {
		return annotationProvider;
	}

	/**
	 * @return true if annotation has been draw.
	 */
	public boolean hasDrawn() {
		return hasDrawn;
	}

	/**
	 * @see IAnnotationProperties#hasAnnotationDrawer()
	 */
	public boolean hasAnnotationDrawer() {
		if (annotationDrawer != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see IAnnotationProperties#getAnnotatedText()
	 */
	public String getAnnotatedText() {
		return annotatedText;
	}

	/**
	 * @see IAnnotationProperties#getModifiedAnnotatedText()
	 */
	public String getModifiedAnnotatedText() {
		// For example "abcdef" with shifts 1 and 2 gives "bcd"; shifts longer than the text throw
		// StringIndexOutOfBoundsException.
		return annotatedText.substring(shiftBegin, annotatedText.length() - shiftEnd);
	}

	/**
	 * @see IAnnotationProperties#getBeginIndex()
	 */
	public int getBeginIndex() {
		return beginIndex;
	}

	/**
	 * @see IAnnotationProperties#getModifiedBeginIndex()
	 */
	public int getModifiedBeginIndex() {
		return beginIndex + shiftBegin;
	}

	/**
	 * @see IAnnotationProperties#getEndIndex()
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * @see IAnnotationProperties#getModifiedEndIndex()
	 */
	public int getModifiedEndIndex() {
		return endIndex - shiftEnd;
	}

	/**
	 * @see IAnnotationProperties#getAnnotationOwner()
	 */
	public StyledText getStyledText() {
		return annotationOwner;
	}

	/**
	 * @see IAnnotationProperties#getAnnotationDrawer()
	 */
	public IAnnotationDrawer getAnnotationDrawer() {
		return annotationDrawer;
	}

	/**
	 * @see IAnnotationProperties#getAnnotationProviderProperties()
	 */
	public Object getAnnotationProviderProperties() {
		return annotationProviderProperties;
	}

	/**
	 * @see IAnnotationProperties#getAnnotationOwner()
	 */
	public Object getAnnotationOwner() {
		// This is the same widget as getStyledText, typed as Object.
		return annotationOwner;
	}

	/**
	 * @see IAnnotationProperties#registerAnnotationProvider(AnnotationProvider, IAnnotationDrawer, Object)
	 */
	 public void registerAnnotationProvider(AnnotationProvider provider,
				IAnnotationDrawer drawer, Object properties) {
		 // This registers for drawing only and leaves hasSetStyle unchanged, so no text style is
		 // applied.
		 registerAnnotationProvider(provider, drawer, null, null, 0, properties);
	}

/**
 * @see IAnnotationProperties#registerAnnotationProvider(AnnotationProvider, IAnnotationDrawer, Color, Color, int, Object)
 */
public void registerAnnotationProvider(AnnotationProvider provider,
		Color foreground, Color background, int fontStyle, Object properties) {
	registerAnnotationProvider(provider, null, foreground, background,
			fontStyle, properties);
}

/**
 * @see IAnnotationProperties#registerAnnotationProvider(AnnotationProvider, IAnnotationDrawer, Color, Color, int, Object)
 */
public void registerAnnotationProvider(AnnotationProvider prov,
		IAnnotationDrawer drawer, Color foreground, Color background,
		int fontStyle, Object properties) {
	annotationProvider = prov;
	annotationProviderProperties = properties;
	annotationDrawer = drawer;
	// Given colours or a font style are applied to the text as by setStyle; without them the
	// provider only draws.
	if (foreground != null || background != null || fontStyle != SWT.NORMAL) {
		setStyle(foreground, background, fontStyle);
	}
}

/**
 * @see IAnnotationProperties#registerAnnotationProvider(AnnotationProvider, StyleRange, Object)
 */
public void registerAnnotationProvider(AnnotationProvider prov, StyleRange aRange, Object properties) {
	annotationProvider = prov;
	annotationProviderProperties = properties;
	// hasSetStyle must be set first, because addStyle returns without doing anything when it is
	// false.
	hasSetStyle = true;
	addStyle(aRange);
}

/**
 * @see IAnnotationProperties#setStyle(Color, Color)
 */
public void setStyle(Color foreground, Color background) {
	// SWT.DEFAULT marks that no font style was given, which addStyle() checks for.
	setStyle(foreground, background, SWT.DEFAULT);
}

/**
 * @see IAnnotationProperties#setStyle(Color, Color, int)
 */
public void setStyle(Color foreground, Color background, int fontStyle) {
	this.styleForeground = foreground;
	this.styleBackground = background;
	this.styleFont = fontStyle;
	hasSetStyle = true;
	addStyle();
}

/**
 * Set the delay time for the display of styling initially.
 * @param aDisplayAfter time after which this item can displayed with style - a value of 0 means no delay is required.
 */
public void setDisplayAfter(long aDisplayAfter) {
	// Zero means no delay and becomes the current time, so this setter never leaves displayAfter
	// at 0.
	if (aDisplayAfter == 0) {
		aDisplayAfter = System.currentTimeMillis();
	}
	this.displayAfter = aDisplayAfter;
}

/**
 * Get the delay time for the display of styling initially. If this is zero the there should be no delay.
 * @return time after which this item can displayed with style.
 */
public long getDisplayAfter() {
	return displayAfter;
}

/**
 * @see IAnnotationProperties#removeStyle(int, int)
 */
public void removeStyle(int startIndex, int endIndex) {
	StyleRange[] ranges = annotationOwner.getStyleRanges(startIndex, endIndex, true);
	//search through the list see if theres anything that needs replacin
	StyleRange range;
	if(ranges != null) {
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i] instanceof AnnotatedRange) {
				if(ranges[i] instanceof ImageStyleRange) {
					ImageStyleRange myRange = (ImageStyleRange)ranges[i];
					if(myRange.runnable != null) {
						// The animation task is stopped and removed from the widget's timer before
						// its range is reset.
						myRange.runnable.cancel();
						AnimatedGifTimer.cancelTask(annotationOwner, myRange.runnable);
					}
				}
				range = new AnnotatedRange();
				range.start = ranges[i].start;
				range.length = ranges[i].length;

				range.fontStyle = SWT.NORMAL;
				range.background = null;
				range.foreground = null;
				range.underline = false;

				annotationOwner.setStyleRange(range);
			}
		}
	}
}

/**
 * @see IAnnotationProperties#registerAnnotationProvider(AnnotationProvider, StyleRange, Object, String)
 */
public void registerAnnotationProvider(AnnotationProvider prov, StyleRange aRange, Object properties, String replacement) throws IllegalArgumentException {
	try {
		// A null replacement registers the range without changing the text; otherwise modify
		// handling is off during the replacement and turned back on below.
		if (replacement != null) {
			// replace the text
			AnnotationManager.getAnnotationManager(getStyledText()).disableModify();

			// Multi-word providers replace aRange.length characters from the shifted begin; the
			// others replace the whole annotated text from the raw begin.
			if (prov.canAnnotateMultipleWords()) {
				int start = getModifiedBeginIndex();
				getStyledText().replaceTextRange(start, aRange.length, replacement);
			} else {
				getStyledText().replaceTextRange(getBeginIndex(), getAnnotatedText().length(), replacement);
			}

			AnnotationManager.getAnnotationManager(getStyledText()).enableModify();

			annotatedText = replacement;

			if (prov.canAnnotateMultipleWords()) {
				// clear this out of the annotation range
				endIndex = getModifiedBeginIndex() + replacement.length();
				aRange.start = getModifiedBeginIndex();
				aRange.length = annotatedText.length();
			} else {
				endIndex = getBeginIndex() + replacement.length();
			}
		}
		registerAnnotationProvider(prov, aRange, properties);
	} catch (IllegalArgumentException e) {
		// Turns modify handling back on when the replacement or styling throws, before rethrowing
		// the exception.
		AnnotationManager.getAnnotationManager(getStyledText()).enableModify();
		throw e;
	}

}

/**
 * @see IAnnotationProperties#getStyle()
 */
public StyleRange getStyle() {
	return range;
}

/**
 * {@inheritDoc}
 */
public boolean isReadOnly() {
	// Read-only is the widget's SWT.READ_ONLY style bit, shared by every annotation in it.
	return (annotationOwner.getStyle() & SWT.READ_ONLY) != 0;
}

}
