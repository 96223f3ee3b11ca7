/*
 * Checks links in the read-only transcript. A left click or Return with the caret in a link, and
 * the Open Link item of the menu shown on a right click, each pass the URL on to the code that
 * logs it under ExplorerWindow. A click on plain text logs nothing.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;

import com.ibm.collaboration.realtime.ui.ExplorerWindow;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.junit.Test;

public class ReadOnlyTest {
	@Test
	public void aClickOrReturnOnALinkInTheTranscriptOpensIt() {
		StyledText transcript = Ui.chat().transcript;
		try (Ui.Log log = new Ui.Log(ExplorerWindow.class.getName())) {
			Ui.run(() -> {
				HTMLAnnotationProvider.annotate(transcript, "read www.example.net here", false);
				Event click = Ui.at(transcript, 8);
				click.button = 1;
				transcript.notifyListeners(SWT.MouseDown, click);
				Event plain = Ui.at(transcript, 1);
				plain.button = 1;
				transcript.notifyListeners(SWT.MouseDown, plain);
				transcript.setCaretOffset(10);
				Event key = new Event();
				key.detail = SWT.TRAVERSE_RETURN;
				transcript.notifyListeners(SWT.Traverse, key);
			});
			assertEquals(Arrays.asList("http://www.example.net", "http://www.example.net"), log.messages);
		}
	}

	@Test
	public void aRightClickOnALinkInTheTranscriptShowsAMenuThatOpensIt() {
		StyledText transcript = Ui.chat().transcript;
		AtomicReference<Menu> shown = new AtomicReference<Menu>();
		// The menu is created by the transcript's own handling, so a Show filter on the Display
		// catches it. The filter is removed once the menu has been found.
		Listener filter = event -> {
			if (event.widget instanceof Menu) {
				shown.set((Menu) event.widget);
			}
		};
		try (Ui.Log log = new Ui.Log(ExplorerWindow.class.getName())) {
			Ui.run(() -> {
				transcript.getDisplay().addFilter(SWT.Show, filter);
				HTMLAnnotationProvider.annotate(transcript, "read www.example.net here", false);
				Event at = Ui.at(transcript, 8);
				Point point = transcript.toDisplay(at.x, at.y);
				at.x = point.x;
				at.y = point.y;
				transcript.notifyListeners(SWT.MenuDetect, at);
			});
			Ui.waitFor("the link's menu", 2000, () -> shown.get() != null);
			Ui.run(() -> {
				transcript.getDisplay().removeFilter(SWT.Show, filter);
				// In this menu Open Link is item 2, and selecting it must log the URL once.
				assertEquals("Open Link", shown.get().getItem(2).getText());
				shown.get().getItem(2).notifyListeners(SWT.Selection, new Event());
				shown.get().setVisible(false);
			});
			assertEquals(Arrays.asList("http://www.example.net"), log.messages);
		}
	}
}
