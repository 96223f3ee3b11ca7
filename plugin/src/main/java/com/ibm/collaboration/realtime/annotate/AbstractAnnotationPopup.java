package com.ibm.collaboration.realtime.annotate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * this class gives a popup functionality
 */
public abstract class AbstractAnnotationPopup implements ShellListener, DisposeListener {

	private Shell shell;

	/**
	 * Class sets up a popup.
	 * @param parent the Control from which the popup originates
	 * @param absoluteCursor the point where the mouse is currently at
	 */
	public AbstractAnnotationPopup(Control parent, Point absoluteCursor) {
		this(parent, absoluteCursor, SWT.NONE);
	}

	public AbstractAnnotationPopup(Control parent, Point absoluteCursor, int style) {
		// The popup shell is a child of the parent control's shell, so it stays above that window
		// and is owned by it.
		shell = new Shell(parent.getShell(), style);
		shell.setLocation(absoluteCursor);
		shell.addShellListener(this);
		// The listener goes on the parent's shell, not the control, so closing that window also
		// disposes the popup.
		parent.getShell().addDisposeListener(this);
	}

	/**
	 * dispose any resources used by the popup.
	 */
	public void dispose() {
		try {
			// Deactivation, closing, iconifying and parent disposal can all reach here, sometimes
			// more than once, so repeat calls must do nothing.
			if (!shell.isDisposed()) {
				// The parent's shell no longer holds on to this popup.
				shell.getParent().removeDisposeListener(this);
				shell.dispose();
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * opens the popup.
	 */
	public void open() {
		shell.open();
	}

	// shellListener events
	/**
	 * @see ShellListener#shellDeiconified(ShellEvent)
	 */
	@Override
	public void shellDeiconified(ShellEvent shellevent) {
		// do nothing
	}

	/**
	 * @see ShellListener#shellIconified(ShellEvent)
	 */
	@Override
	public void shellIconified(ShellEvent shellevent) {
		this.dispose();
	}

	/**
	 * @see ShellListener#shellClosed(ShellEvent)
	 */
	@Override
	public void shellClosed(ShellEvent shellevent) {
		this.dispose();
	}

	/**
	 * @see ShellListener#shellDeactivated(ShellEvent)
	 */
	@Override
	public void shellDeactivated(ShellEvent shellevent) {
		// Losing focus closes the popup, so a click anywhere else dismisses it.
		this.dispose();
	}

	/**
	 * @see ShellListener#shellActivated(ShellEvent)
	 */
	@Override
	public void shellActivated(ShellEvent shellevent) {
		//do nothing
	}

	/**
	 * @see DisposeListener#widgetDisposed(DisposeEvent)
	 */
	@Override
	public void widgetDisposed(DisposeEvent disposeevent) {
		this.dispose();
	}

	public Shell getShell() {
		return shell;
	}
}
