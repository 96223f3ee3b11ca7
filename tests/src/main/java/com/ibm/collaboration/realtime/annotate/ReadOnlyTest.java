package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;

import com.ibm.collaboration.realtime.ui.ExplorerWindow;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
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
}
