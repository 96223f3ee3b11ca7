package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.annotate.strings.Messages;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The <code>AnnotationProvider</code> is a registered handler or process that
 * provides information about an annotation.
 *
 */
public abstract class AnnotationProvider implements ILifecycleManaged {
	/**
	 * A hint for right-clicking an annotation to activate it.
	 */
	protected static final String ACTIVATION_HINT = Messages.right_click;
	/**
	 * True if there is an activation handler.
	 */
	private final boolean hasActivationHandler;
	/**
	 * Activation handler object.
	 */
	private IActivationListener activationHandler;
	/**
	 * List of strings of ranges this provider is interested in.
	 */
	private String[] rangeTypes = {
			AnnotatedRange.class.getName(),
	};

	/**
	 * The target to pass the provider's subclass constructor.
	 *
	 * @param handler
	 *            <code>IActivationListener</code> object which handles
	 *            activations; if <code>null</code>, no activation handler is
	 *            added.
	 */
	public AnnotationProvider(IActivationListener handler) {
		super();
		// A null handler turns activation off for the provider's whole lifetime, because
		// hasActivationHandler is final.
		if (handler != null) {
			this.activationHandler = handler;
			hasActivationHandler = true;
		} else {
			hasActivationHandler = false;
		}
	}

	/**
	 * An annotated range has been added to a styled text widget.
	 * This method should return true if the annotation provider
	 * can provide an annotation. If the annotation should be
	 * removed from the widget then this method should return
	 * false. It is possible for annotated text to always appear
	 * as annotated without becoming an annotation, e.g. a
	 * keyword - reserving the keyword might make it unusable.
	 *
	 * @param range
	 *            A range annotated text that was added or
	 *            modified.
	 *
	 * @return returns true if range is an annotation. F it's
	 *         not it should return false. If the range is no
	 *         longer an annotation and its style is to be
	 *         removed this can be done by calling
	 *         removeStyle(startIndex,length) method.
	 *
	 * @see IAnnotationProperties#removeStyle(int, int)
	 */
	public abstract boolean isAnnotatable(IAnnotationProperties range);

	/**
	 * The returned string will be used to determine the text
	 * that pops up for the tool tip if the annotation belongs
	 * to this provider.
	 *
	 * @param range
	 *            the <code>IAnnotationProperties</code> to be
	 *            used for the tool tip.
	 *
	 * @return return the string to be used for the tool tip. If
	 *         no tool tip is necessary then return null.
	 */
	public abstract String getToolTip(IAnnotationProperties range);

	/**
	 * The <code>AnnotationProvider</code> handles drawing the rectangle
	 * whenever the text is modified by the user.
	 *
	 * @return It returns true or false whether the modification of the
	 *         text references to this annotation item.
	 */
	public abstract boolean isChangeOnToken();

	/**
	 * The <code>AnnotationProvider</code> handles drawing whenever there is a
	 * paint event. However, it should be remembered that the draw method will
	 * also be called when the text is modified by the user.
	 *
	 * @param item
	 *            <code>IAnnotationProperties</code> objects
	 * @param gc
	 *            graphics context of the control
	 * @param globalRect
	 *            rectangle in the current coordinate system to draw in
	 */
	public void drawAnnotation(IAnnotationProperties item, GC gc,
			Rectangle globalRect) {
		// The default delegates to the item's drawer; items without one draw nothing unless a
		// subclass overrides this.
		if (item.hasAnnotationDrawer()) {
			IAnnotationDrawer drawer = item.getAnnotationDrawer();
			drawer.drawAnnotation(item, gc, globalRect);
		}
	}

	/**
	 * The <code>AnnotationProvider</code> handles the activation event.
	 *
	 * @param item
	 *            <code>IAnnotationProperties</code> of this annotated text
	 * @param cursor
	 *            the absolute point on the screen
	 */
	public void handleActivate(IAnnotationProperties item, Point cursor) {
		// Without a handler, activations are ignored. The event point is moved 9 pixels down, so
		// (100,200) becomes (100,209), and the event's relative position is computed from the
		// moved point.
		if (hasActivationHandler) {
			//put the activation event so it is below the mouse cursor
			ActivationEvent e = new ActivationEvent(item, new Point(cursor.x,
					cursor.y + 9));
			activationHandler.activated(e);
		}
	}

	/**
	 * <code>hasActivationHandler</code> reveals whether the targeting
	 * provider has an activation handler for the
	 * <code>AnnotationProvider</code> handler
	 *
	 * @return <code>true</code> if the provider has an activation handler.
	 */
	public final boolean hasActivationHandler() {
		return hasActivationHandler;
	}

	/**
	 * <code>setHandledRangeTypes</code> lets an annotation provider can set
	 * which annotated ranges it would like to be handled by.
	 *
	 * @param aRangeTypes is a list of fully qualified range classes
	 */
	public void setHandledRangeTypes(String[] aRangeTypes) {
		// The array is stored as given; null makes canHandleRange reject every range.
		rangeTypes = aRangeTypes;
	}

	/**
	 * <code>getHandledRangeTypes<code> is used to see what range this
	 * <code>AnnotationProvider</code> is interested in.
	 *
	 * @return a list of <code>String</code> that are the fully qualified
	 *         <code>AnnotationRange</code> class name.
	 */
	public String[] getHandledRangeTypes() {
		// The default is a single entry, the name of AnnotatedRange.
		return rangeTypes;
	}

	/**
	 * <code>canHandleRange</code> is used to see if an <code>AnnotationRange</code>
	 * is contained in our list of desired types that we would like to handle.
	 *
	 * @param aRange to check to see if it is in the array.
	 *
	 * @return true if we like the range false if we don't.
	 */
	public boolean canHandleRange(AnnotatedRange aRange) {
		if (rangeTypes != null) {
			for (int i = 0; i < rangeTypes.length; i++) {
				// Runtime class names must match exactly, so a subclass is not covered by
				// AnnotatedRange's name unless it is listed itself; a null range throws
				// NullPointerException.
				if (aRange.getClass().getName().compareTo(rangeTypes[i]) == 0) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Allows the annotation provider to control whether users can modify annotated text by adding to the boundaries of the text.
	 * The default behaviour is that this is not allowed.
	 *
	 * If a provider returns <code>true</code> it should (typically) remove style from the <code>StyledText</code> if
	 * there is no annotation or can the annotation item is not readonly.
	 *
	 * @see IReadOnly interface.
	 * @see IAnnotationDrawer interface.
	 *
	 * @return <code>true</code> if the annotation provider supports editing by boundaries
	 */
	public boolean canAnnotateMultipleWords() {
		// False makes AnnotationItem replace the whole annotated text from the raw begin; true
		// replaces the range's length from the shifted begin.
		return false;
	}
}
