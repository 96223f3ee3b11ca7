/*
 * Checks the tooltip and cursor shown over a link, using the input and transcript of the open chat
 * view from Ui.chat(), so it needs that view running.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.junit.Test;

public class HoverTest {
	@Test
	public void hoveringALinkShowsItsUrlAndTheHandCursor() {
		StyledText input = Ui.chat().input;
		StyledText transcript = Ui.chat().transcript;
		Ui.run(() -> {
			input.setText("");
			Ui.type(input, "go http://a.example/h now ");
			input.notifyListeners(SWT.MouseHover, Ui.at(input, 6));
			assertEquals("Link:\nhttp://a.example/h", input.getToolTipText());
			Cursor text = input.getDisplay().getSystemCursor(SWT.CURSOR_IBEAM);
			input.notifyListeners(SWT.MouseMove, Ui.at(input, 6));
			assertNotEquals(text, input.getCursor());
			// Offset 0 is in "go", off the link: the tooltip is expected to clear and the cursor
			// to return to the I-beam.
			input.notifyListeners(SWT.MouseHover, Ui.at(input, 0));
			assertNull(input.getToolTipText());
			input.notifyListeners(SWT.MouseMove, Ui.at(input, 0));
			assertEquals(text, input.getCursor());

			HTMLAnnotationProvider.annotate(transcript, "see http://b.example/r now", false);
			transcript.notifyListeners(SWT.MouseHover, Ui.at(transcript, 6));
			// In the transcript the tooltip is expected to be the bare URL, without the "Link:"
			// line that the input shows.
			assertEquals("http://b.example/r", transcript.getToolTipText());
		});
	}
}
