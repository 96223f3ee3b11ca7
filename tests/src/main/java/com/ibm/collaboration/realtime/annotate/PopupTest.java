/*
 * Checks that an AbstractAnnotationPopup, made here as an empty anonymous subclass, opens its
 * shell at the given point. Its shell must be disposed when it is deactivated, closed or
 * iconified, or when the parent shell is disposed.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PopupTest {
	private static AbstractAnnotationPopup open(Shell parent) {
		AbstractAnnotationPopup popup = new AbstractAnnotationPopup(parent, new Point(120, 140)) {
		};
		popup.open();
		return popup;
	}

	@Test
	public void aPopupOpensAtTheCursorAndClosesWhenLeft() {
		Ui.run(() -> {
			Shell parent = new Shell();
			AbstractAnnotationPopup popup = open(parent);
			assertEquals(new Point(120, 140), popup.getShell().getLocation());
			// Each case opens a new popup, because every one of these ways of leaving disposes the
			// shell.
			popup.getShell().notifyListeners(SWT.Deactivate, new Event());
			assertTrue("deactivated", popup.getShell().isDisposed());

			popup = open(parent);
			popup.getShell().close();
			assertTrue("closed", popup.getShell().isDisposed());

			popup = open(parent);
			popup.getShell().notifyListeners(SWT.Iconify, new Event());
			assertTrue("iconified", popup.getShell().isDisposed());

			popup = open(parent);
			parent.dispose();
			assertTrue("parent disposed", popup.getShell().isDisposed());
		});
	}
}
