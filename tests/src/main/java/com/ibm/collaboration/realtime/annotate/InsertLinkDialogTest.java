/*
 * Drives the Insert Link dialog from outside. Each test queues an opener with asyncExec, finds the
 * dialog's shell by title, finds its Text fields and Buttons by walking the widget tree, and
 * presses buttons by sending Selection events. Because the dialog blocks the code that opens it,
 * the test polls until the shell is visible, acts on it, and then polls until the shell has gone.
 * The tests cover enabling OK, inserting at the caret, Cancel, filling the fields from the
 * clipboard, and editing an existing link in place.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

public class InsertLinkDialogTest {
	private StyledText input;

	@Before
	public void clearInput() {
		// Each test uses the chat window's input, emptied first, so text or links left by an
		// earlier test cannot change the offsets checked.
		input = Ui.chat().input;
		Ui.run(() -> input.setText(""));
	}

	/** Starts something that opens the dialog, which blocks, and waits for the dialog's shell. */
	private static Shell open(Runnable opener) {
		// asyncExec lets the blocking opener run later on the display thread, so this method can
		// return at once and poll for the shell.
		Display.getDefault().asyncExec(opener);
		Ui.waitFor("the dialog", 5000, () -> dialog() != null);
		return Ui.call(InsertLinkDialogTest::dialog);
	}

	private static Shell dialog() {
		for (Shell shell : Display.getDefault().getShells()) {
			// A shell counts only when its title matches and it is visible, so null means no
			// dialog is showing yet or any longer.
			if ("Insert Link".equals(shell.getText()) && shell.isVisible()) {
				return shell;
			}
		}
		return null;
	}

	/**
	 * The walk is depth-first with the parent before its children, appending in widget order.
	 * Index 0 of the Text fields is therefore the first in the tree, which the tests use as the
	 * URL, and index 1 as the name.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type, List<T> found) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				find((Composite) child, type, found);
			}
		}
		return found;
	}

	private static Text field(Shell dialog, int index) {
		return find(dialog, Text.class, new ArrayList<Text>()).get(index);
	}

	private static Button button(Shell dialog, String label) {
		for (Button button : find(dialog, Button.class, new ArrayList<Button>())) {
			if (label.equals(button.getText())) {
				return button;
			}
		}
		// A missing button fails the test with its label as the message.
		throw new AssertionError(label);
	}

	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	private void openFromTheHostButton() {
		open(() -> Ui.chat().insertLink.notifyListeners(SWT.Selection, new Event()));
	}

	@Test
	public void okIsEnabledByAUrlAndInsertsTheLinkAtTheCaret() {
		openFromTheHostButton();
		Ui.run(() -> {
			Shell dialog = dialog();
			Text url = field(dialog, 0);
			Button ok = button(dialog, "OK");
			assertEquals("http://", url.getText());
			assertFalse(ok.getEnabled());
			url.setText("example.com/p");
			assertTrue(ok.getEnabled());
			url.setText("");
			assertFalse(ok.getEnabled());
			url.setText("http://");
			assertFalse(ok.getEnabled());
			url.setText("example.com/p");
			press(ok);
		});
		Ui.waitFor("the dialog closed", 5000, () -> dialog() == null);
		Ui.run(() -> {
			// OK adds the scheme to the URL. With the name left empty, the URL also becomes the
			// shown text, followed by a space, and the replacement text is the anchor markup.
			assertEquals("http://example.com/p ", input.getText());
			LinkRange link = Ui.linkAt(input, 0);
			assertEquals("http://example.com/p", link.link);
			assertEquals("http://example.com/p".length(), link.length);
			assertEquals("<a href=\"http://example.com/p\">http://example.com/p</a>", link.replacementText);
		});
	}

	@Test
	public void cancelInsertsNothingAndInsertLinkInsertsByItself() {
		openFromTheHostButton();
		Ui.run(() -> {
			field(dialog(), 0).setText("example.com/c");
			field(dialog(), 1).setText("Name");
			press(button(dialog(), "Cancel"));
		});
		Ui.waitFor("the dialog closed", 5000, () -> dialog() == null);
		Ui.run(() -> {
			assertEquals("", input.getText());
			// insertLink works without the dialog. The name is shown raw but escaped as &amp; in
			// the markup, and the caret ends after the trailing space at offset 6, the length of
			// "X & Y ".
			LinkifyAnnotationProvider.insertLink(input, "http://x.example", "X & Y", null);
			assertEquals("X & Y ", input.getText());
			assertEquals("<a href=\"http://x.example\">X &amp; Y</a>", Ui.linkAt(input, 0).replacementText);
			assertEquals(6, input.getCaretOffset());
		});
	}

	@Test
	public void pasteFillsTheFieldsFromTheClipboard() {
		openFromTheHostButton();
		String[][] cases = {
				{ "http://a.example/q", "http://a.example/q", "" },
				{ "a.example/r", "http://a.example/r", "" },
				{ "http://a.example/s\nS name", "http://a.example/s", "S name" },
				{ "<NDL><REPLICA 85256A2F:0055C8F3><VIEW OF85256A2F:0055C8F4-ON85256A2F:0055C8F5>"
						+ "<HINT>CN=Server/O=Org</HINT><REM>Minutes</REM></NDL>",
						"notes://Server/85256A2F0055C8F3/85256A2F0055C8F485256A2F0055C8F5", "Minutes" } };
		Ui.run(() -> {
			Shell dialog = dialog();
			// The paste button is taken as the first Button in tree order, not found by its label.
			Button paste = find(dialog, Button.class, new ArrayList<Button>()).get(0);
			for (String[] pasteCase : cases) {
				// The name is cleared before each row, so a name left by an earlier row cannot
				// pass an empty-name expectation.
				field(dialog, 1).setText("");
				Clipboard clipboard = new Clipboard(dialog.getDisplay());
				clipboard.setContents(new Object[] { pasteCase[0] }, new Transfer[] { TextTransfer.getInstance() });
				clipboard.dispose();
				press(paste);
				assertEquals(pasteCase[1], field(dialog, 0).getText());
				assertEquals(pasteCase[2], field(dialog, 1).getText());
			}
			press(button(dialog, "Cancel"));
		});
		Ui.waitFor("the dialog closed", 5000, () -> dialog() == null);
	}

	@Test
	public void editLinkOpensWithTheLinkAndReplacesItInPlace() {
		Ui.run(() -> Ui.type(input, "go http://a.example/e, now "));
		open(() -> {
			Event click = Ui.at(input, 5);
			click.button = 3;
			input.notifyListeners(SWT.MouseDown, click);
			Event menu = new Event();
			menu.x = input.toDisplay(click.x, click.y).x;
			menu.y = input.toDisplay(click.x, click.y).y;
			input.notifyListeners(SWT.MenuDetect, menu);
			// Item 5 of the link menu is Edit Link..., after the four edit items and the
			// separator.
			input.getMenu().getItem(5).notifyListeners(SWT.Selection, new Event());
		});
		Ui.run(() -> {
			Shell dialog = dialog();
			assertEquals("http://a.example/e", field(dialog, 0).getText());
			// The name field opens with the link's shown text, which here is the URL itself.
			assertEquals("http://a.example/e", field(dialog, 1).getText());
			field(dialog, 0).setText("http://a.example/f");
			press(button(dialog, "OK"));
		});
		Ui.waitFor("the dialog closed", 5000, () -> dialog() == null);
		Ui.run(() -> {
			// Hiding the menu and sending Hide lets the link items added for this showing be taken
			// off before other tests use the menu.
			input.getMenu().setVisible(false);
			input.getMenu().notifyListeners(SWT.Hide, new Event());
			// Only the target changes: the text stays as typed, and the link keeps its start at 3
			// and its length of 18.
			assertEquals("go http://a.example/e, now ", input.getText());
			LinkRange link = Ui.linkAt(input, 4);
			assertEquals("http://a.example/f", link.link);
			assertEquals(3, link.start);
			assertEquals(18, link.length);
		});
	}
}
