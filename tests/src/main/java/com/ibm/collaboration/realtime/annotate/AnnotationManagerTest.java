/*
 * Tests of AnnotationManager and the annotation classes it works with, each run against a fresh
 * shell holding two StyledTexts. createTexts builds the shell before every test and disposeTexts
 * throws it away after, so no test sees text, annotations or managers left by another. All widget
 * work runs inside Ui.run, or Ui.call where a value must come back out. The assertions pin down
 * the expected results: one manager per text, where inserted links land and how long they are, how
 * removal reaches every text, and how switching off listeners or modify handling stops automatic
 * linking.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AnnotationManagerTest {
	private Shell shell;
	/**
	 * Two texts in one shell, so a test can check that managers are per text and that removal
	 * reaches beyond the text it started from.
	 */
	private StyledText first, second;

	@Before
	public void createTexts() {
		Ui.run(() -> {
			shell = new Shell();
			shell.setLayout(new FillLayout());
			first = new StyledText(shell, SWT.MULTI);
			second = new StyledText(shell, SWT.MULTI);
			// A sized, open shell lets the texts be laid out and painted, which the drawer test
			// relies on.
			shell.setSize(400, 100);
			shell.open();
		});
	}

	@After
	public void disposeTexts() {
		// Disposing the shell disposes both texts with it.
		Ui.run(() -> shell.dispose());
	}

	/**
	 * Only the link is set; the tests read back the link and the length of the range found at an
	 * offset.
	 */
	private static LinkRange link(String url) {
		LinkRange link = new LinkRange();
		link.link = url;
		return link;
	}

	@Test
	public void oneManagerPerTextUntilTheTextIsDisposed() {
		Ui.run(() -> {
			AnnotationManager manager = AnnotationManager.getAnnotationManager(first);
			assertSame(manager, AnnotationManager.getAnnotationManager(first));
			assertTrue(manager != AnnotationManager.getAnnotationManager(second));
			assertNotNull(manager.getContextMenu());
			// After disposal, asking for the manager is expected to throw a RuntimeException with
			// the exact message checked below.
			first.dispose();
			try {
				AnnotationManager.getAnnotationManager(first);
				fail("a manager for a disposed text");
			} catch (RuntimeException expected) {
				assertEquals("The StyledText is disposed", expected.getMessage());
			}
		});
	}

	@Test
	public void annotationsAreInsertedAtTheCaretOrOverTheSelectionAndReplaced() {
		Ui.run(() -> {
			AnnotationManager manager = AnnotationManager.getAnnotationManager(first);
			Ui.type(first, "ab ");
			// The caret is at 3 after "ab ", so "One" starts at offset 3 with length 3; the
			// expected "ab One " shows a space added after the inserted word.
			manager.insertAnnotation(LinkifyAnnotationProvider.class, "One", link("http://one.example"));
			assertEquals("ab One ", first.getText());
			assertEquals("http://one.example", Ui.linkAt(first, 3).link);
			assertEquals(3, Ui.linkAt(first, 3).length);

			first.setSelection(0, 2);
			// The selection 0 to 2 covers "ab", which "Two" replaces; the space that was already
			// there stays, giving "Two One " with no extra space.
			manager.insertAnnotation(LinkifyAnnotationProvider.class, "Two", link("http://two.example"));
			assertEquals("Two One ", first.getText());
			assertEquals("http://two.example", Ui.linkAt(first, 0).link);

			// In "Two One ", offset 5 lies inside "One" (offsets 4 to 6), so the replacement
			// "Three" starts at 4 with length 5.
			AnnotationItem one = manager.getAnnotationAtOffset(5);
			manager.replaceAnnotation(LinkifyAnnotationProvider.class, one, "Three", link("http://three.example"));
			assertEquals("Two Three ", first.getText());
			assertEquals("http://three.example", Ui.linkAt(first, 4).link);
			assertEquals(5, Ui.linkAt(first, 4).length);
			assertTrue(manager.hasAnnotations());
			// Clearing the text is expected to leave the manager with no annotations.
			first.setText("");
			assertFalse(manager.hasAnnotations());
		});
	}

	@Test
	public void aProviderRegisteredWithColoursStylesItsWordAndOneWithAReplacementKeepsItsProperties() {
		Ui.run(() -> {
			first.setText("say word now");
			Color red = first.getDisplay().getSystemColor(SWT.COLOR_RED);
			// "word" spans offsets 4 to 8 of "say word now"; offset 5 inside it should carry the
			// red foreground and bold style given at registration.
			new AnnotationItem(first, "word", 4, 8).registerAnnotationProvider(new WordProvider(), red, null, SWT.BOLD, null);
			assertEquals(red, first.getStyleRangeAtOffset(5).foreground);
			assertEquals(SWT.BOLD, first.getStyleRangeAtOffset(5).fontStyle);

			Object properties = new Object();
			AnnotationItem item = new AnnotationItem(first, "now", 9, 12);
			// The replacement "later" takes the place of "now" at 9 to 12, and the properties
			// object must come back as the same instance.
			item.registerAnnotationProvider(new WordProvider(), new AnnotatedRange(), properties, "later");
			assertEquals("say word later", first.getText());
			assertSame(properties, item.getAnnotationProviderProperties());
		});
	}

	@Test
	public void removeAllAnnotationsLikeRemovesThemFromEveryText() {
		Ui.run(() -> {
			for (StyledText text : new StyledText[] { first, second }) {
				LinkifyAnnotationProvider.insertLink(text, "http://same.example", "Same", null);
			}
			AnnotationItem item = AnnotationManager.getAnnotationManager(first).getAnnotationAtOffset(1);
			assertNotNull(AnnotationManager.getAnnotationManager(second).getAnnotationAtOffset(1));
			// An item taken from the first text is enough to clear the matching link in the second
			// text too.
			AnnotationManager.removeAllAnnotationsLike(item);
			assertNull(AnnotationManager.getAnnotationManager(first).getAnnotationAtOffset(1));
			assertNull(AnnotationManager.getAnnotationManager(second).getAnnotationAtOffset(1));
		});
	}

	@Test
	public void listenersAndModifyHandlingCanBeSwitchedOff() {
		Ui.run(() -> {
			AnnotationManager manager = AnnotationManager.getAnnotationManager(first);
			manager.enableListeners(false);
			// Each typed URL plus its space is 17 characters, so offsets 1, 18 and 35 fall inside
			// the first, second and third URL.
			Ui.type(first, "http://a.example ");
			assertNull(Ui.linkAt(first, 1));
			manager.enableListeners(true);
			manager.disableModify();
			Ui.type(first, "http://b.example ");
			assertNull(Ui.linkAt(first, 18));
			manager.enableModify();
			Ui.type(first, "http://c.example ");
			assertNotNull(Ui.linkAt(first, 35));
		});
	}

	@Test
	public void aProvidersDrawerDrawsItsAnnotationOnPaint() {
		// The provider is switched off again in the finally block, even when an assertion fails.
		WordProvider.enable();
		try {
			WordProvider.drawn.clear();
			Rectangle expected = Ui.call(() -> {
				AnnotationManager.getAnnotationManager(first).setRichTextEnabled(true);
				Ui.type(first, "to be drawn ");
				first.redraw();
				first.update();
				// In "to be drawn ", offsets 6 to 11 bound "drawn"; only x and width are compared,
				// so y and height stay 0.
				Point begin = first.getLocationAtOffset(6);
				Point end = first.getLocationAtOffset(11);
				return new Rectangle(begin.x, 0, end.x - begin.x, 0);
			});
			// The drawer may be called after the block above returns, so the test waits until it
			// has recorded a rectangle.
			Ui.waitFor("the drawer called", 2000, () -> !WordProvider.drawn.isEmpty());
			Rectangle drawn = WordProvider.drawn.get(0);
			assertEquals(expected.x, drawn.x);
			assertEquals(expected.width, drawn.width);
		} finally {
			WordProvider.disable();
		}
	}
}
