/*
 * Checks linkify in the chat input. Once text after a link has been typed, links with an allowed
 * scheme, or starting with www, become blue bold LinkRanges whose replacement text is anchor
 * markup. An edit that breaks a link removes it, and repairing the link brings it back.
 * Annotations move with their text when text before them is removed. A protocol from the user
 * preference is accepted only while the preference is set.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.junit.Before;
import org.junit.Test;

public class LinkifyTest {
	private StyledText input;

	@Before
	public void clearInput() {
		input = Ui.chat().input;
		Ui.run(() -> input.setText(""));
	}

	@Test
	public void linksTypedIntoTheInputBecomeBlueBoldOnceComplete() {
		Ui.run(() -> {
			Ui.type(input, "see http://a.example/x https://b.example mailto:me@example.com www.example.org gopher://c.example ");
			String text = input.getText();
			LinkRange link = Ui.linkAt(input, 5);
			assertEquals("http://a.example/x", link.link);
			assertEquals(4, link.start);
			assertEquals("http://a.example/x".length(), link.length);
			assertEquals(SWT.BOLD, link.fontStyle);
			assertEquals(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE), link.foreground);
			assertEquals("<a href=\"http://a.example/x\">http://a.example/x</a>", link.replacementText);
			assertEquals("https://b.example", Ui.linkAt(input, text.indexOf("https")).link);
			assertEquals("mailto:me@example.com", Ui.linkAt(input, text.indexOf("mailto")).link);
			assertEquals("http://www.example.org", Ui.linkAt(input, text.indexOf("www")).link);
			assertNull(Ui.linkAt(input, text.indexOf("gopher")));
		});
	}

	@Test
	public void punctuationAroundALinkIsLeftOut() {
		Ui.run(() -> {
			// The brackets and full stop are left out: the link covers offsets 1 to 16, and
			// offsets 0 and 17, the brackets, carry no link.
			Ui.type(input, "(http://a.example). ");
			LinkRange link = Ui.linkAt(input, 1);
			assertEquals("http://a.example", link.link);
			assertEquals(1, link.start);
			assertEquals("http://a.example".length(), link.length);
			assertNull(Ui.linkAt(input, 0));
			assertNull(Ui.linkAt(input, 17));
		});
	}

	@Test
	public void editingALinkRemovesItsStyleAndTypingItBackRemakesIt() {
		Ui.run(() -> {
			Ui.type(input, "go http://a.example/p now ");
			assertNotNull(Ui.linkAt(input, 5));
			// Offset 8 is just after the colon of "http:", so deleting backwards leaves "http//",
			// which is no longer a link.
			input.setCaretOffset(8);
			input.invokeAction(ST.DELETE_PREVIOUS);
			assertEquals("go http//a.example/p now ", input.getText());
			assertNull(Ui.linkAt(input, 5));
			Ui.type(input, ":");
			assertEquals("http://a.example/p", Ui.linkAt(input, 5).link);
			// Removing "go " before the link must move its annotation to start at 0. Inserting and
			// then deleting a space at 0 checks that the shift works both ways.
			input.replaceTextRange(0, 3, "");
			assertEquals(0, AnnotationManager.getAnnotationManager(input).getAnnotationAtOffset(0).getBeginIndex());
			input.replaceTextRange(0, 0, " ");
			input.replaceTextRange(0, 1, "");
			assertEquals(0, AnnotationManager.getAnnotationManager(input).getAnnotationAtOffset(0).getBeginIndex());
			assertEquals(0, Ui.linkAt(input, 0).start);
			// Deleting all the text must leave no style ranges and no annotations, and plain text
			// typed afterwards must not be annotated.
			input.invokeAction(ST.SELECT_ALL);
			input.invokeAction(ST.DELETE_PREVIOUS);
			assertEquals(0, input.getStyleRanges().length);
			assertFalse(AnnotationManager.getAnnotationManager(input).hasAnnotations());
			Ui.type(input, "plain ");
			assertNull(AnnotationManager.getAnnotationManager(input).getAnnotationAtOffset(2));
		});
	}

	@Test
	public void aProtocolInTheUserProtocolsPreferenceBecomesALink() throws Exception {
		// The preference is set before the provider is recreated, so the new instance sees it. The
		// finally block removes it and recreates the provider again, so later tests get the
		// default schemes.
		InstanceScope.INSTANCE.getNode(EclipsePlugin.PLUGIN_ID).put(EclipsePlugin.PREF_USER_ALLOWED, "sip:");
		try {
			ProviderManagementTest.recreate(LinkifyAnnotationProvider.class);
			Ui.run(() -> {
				Ui.type(input, "call sip:alice@example.com ");
				assertEquals("sip:alice@example.com", Ui.linkAt(input, 6).link);
			});
		} finally {
			InstanceScope.INSTANCE.getNode(EclipsePlugin.PLUGIN_ID).remove(EclipsePlugin.PREF_USER_ALLOWED);
			ProviderManagementTest.recreate(LinkifyAnnotationProvider.class);
		}
		Ui.run(() -> {
			input.setText("");
			Ui.type(input, "sip:bob@example.com ");
			// Without the preference, sip: is not linked, and the provider is still enabled after
			// the two recreations.
			assertNull(Ui.linkAt(input, 1));
			assertTrue(AnnotationProviderManager.getInstance().isEnabled(LinkifyAnnotationProvider.class));
		});
	}
}
