/*
 * Checks the input's context menu. A right click, or Shift+F10 with the caret inside a link, adds
 * a separator, Edit Link... and Open Link to the four edit items, and hiding the menu removes them
 * again. rightClick sends the MouseDown and then the MenuDetect at the matching screen point, and
 * returns the menu event so the test can see whether doit was cleared. Open Link is checked
 * through the messages logged under ExplorerWindow.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.ui.ExplorerWindow;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.Before;
import org.junit.Test;

public class LinkMenuTest {
	private static final String[] EDIT_MENU = { "Cut", "Copy", "Paste", "Select All" };
	/**
	 * The empty string is the separator's text, at index 4, so Edit Link... is item 5 and Open
	 * Link is item 6.
	 */
	private static final String[] LINK_MENU = { "Cut", "Copy", "Paste", "Select All", "", "Edit Link...", "Open Link" };
	private StyledText input;

	@Before
	public void typeLinks() {
		input = Ui.chat().input;
		Ui.run(() -> {
			input.setText("");
			Ui.type(input, "go www.example.org or http://a.example/m now ");
		});
	}

	/** A right click at the offset: the mouse down, then the menu request at that point on the screen. */
	private Event rightClick(int offset) {
		Event event = Ui.at(input, offset);
		event.button = 3;
		// The mouse down comes before the MenuDetect, in the order of a real right click.
		// MenuDetect carries display coordinates, which is why the point is converted.
		input.notifyListeners(SWT.MouseDown, event);
		Point point = input.toDisplay(event.x, event.y);
		Event menu = new Event();
		menu.x = point.x;
		menu.y = point.y;
		input.notifyListeners(SWT.MenuDetect, menu);
		return menu;
	}

	private String[] items() {
		return Arrays.stream(input.getMenu().getItems()).map(MenuItem::getText).toArray(String[]::new);
	}

	private void hide() {
		Menu menu = input.getMenu();
		menu.setVisible(false);
		menu.notifyListeners(SWT.Hide, new Event());
	}

	@Test
	public void rightClickOnALinkAddsTheLinkItemsForOneShowing() {
		Ui.run(() -> {
			Event event = rightClick(5);
			// On a link the menu event comes back with doit cleared. On plain text, checked below,
			// doit stays true and only the four edit items show.
			assertFalse(event.doit);
			assertArrayEquals(LINK_MENU, items());
			hide();
		});
		// Removal is polled for because it need not have happened when Hide returns. The second
		// showing then proves the link items are added just once.
		Ui.waitFor("the link items removed", 2000, () -> input.getMenu().getItemCount() == 4);
		Ui.run(() -> {
			rightClick(5);
			assertArrayEquals("the items once", LINK_MENU, items());
			hide();
		});
		Ui.waitFor("the link items removed", 2000, () -> input.getMenu().getItemCount() == 4);
		Ui.run(() -> {
			Event event = rightClick(0);
			assertTrue(event.doit);
			assertArrayEquals(EDIT_MENU, items());
		});
	}

	@Test
	public void shiftF10WithTheCaretInALinkOpensTheLinkMenu() {
		Ui.run(() -> {
			input.setCaretOffset(26);
			Event key = new Event();
			key.keyCode = SWT.F10;
			key.stateMask = SWT.SHIFT;
			input.notifyListeners(SWT.KeyDown, key);
			Event menu = new Event();
			// MENU_KEYBOARD marks a menu asked for from the keyboard, so the link is found from
			// caret offset 26 rather than from a mouse point.
			menu.detail = SWT.MENU_KEYBOARD;
			input.notifyListeners(SWT.MenuDetect, menu);
			assertArrayEquals(LINK_MENU, items());
			hide();
		});
		Ui.waitFor("the link items removed", 2000, () -> input.getMenu().getItemCount() == 4);
	}

	@Test
	public void openLinkHandsAnAllowedUrlToTheBrowser() {
		try (Ui.Log log = new Ui.Log(ExplorerWindow.class.getName())) {
			Ui.run(() -> {
				rightClick(5);
				input.getMenu().getItem(6).notifyListeners(SWT.Selection, new Event());
				hide();
			});
			assertEquals(Arrays.asList("http://www.example.org"), log.messages);
			Ui.waitFor("the link items removed", 2000, () -> input.getMenu().getItemCount() == 4);

			Ui.run(() -> {
				input.setText("");
				// The javascript: link is inserted directly rather than typed. Choosing Open Link
				// on it must log nothing further, so the count stays at one.
				LinkifyAnnotationProvider.insertLink(input, "javascript:alert(1)", "script", null);
				rightClick(2);
				input.getMenu().getItem(6).notifyListeners(SWT.Selection, new Event());
				hide();
			});
			assertEquals("a scheme that is not allowed", 1, log.messages.size());
		}
	}
}
