package com.ibm.collaboration.realtime.chat;

import com.ibm.collaboration.realtime.annotate.AnnotationManager;
import com.ibm.collaboration.realtime.annotate.HTMLAnnotationProvider;
import com.ibm.collaboration.realtime.annotate.ui.InsertLinkDialog;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Stand-in for the host client's chat window: a read-only transcript that shows the HTML
 * messages given on the command line, an input with rich text on, and an Insert Link... button.
 */
public class ChatView extends ViewPart {
	public static final String ID = "com.ibm.collaboration.realtime.chat.view"; //$NON-NLS-1$
	public StyledText transcript, input;
	public Button insertLink;

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());
		transcript = new StyledText(parent, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		transcript.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		AnnotationManager.getAnnotationManager(transcript);
		for (String message : Platform.getApplicationArgs()) {
			HTMLAnnotationProvider.annotate(transcript, message, true);
			transcript.append("\n"); //$NON-NLS-1$
			transcript.setCaretOffset(transcript.getCharCount());
		}
		input = new StyledText(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData inputData = new GridData(SWT.FILL, SWT.FILL, true, false);
		inputData.heightHint = 80;
		input.setLayoutData(inputData);
		AnnotationManager.getAnnotationManager(input).setRichTextEnabled(true);
		insertLink = new Button(parent, SWT.PUSH);
		insertLink.setText("Insert Link..."); //$NON-NLS-1$
		insertLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new InsertLinkDialog(input).open();
			}
		});
	}

	@Override
	public void setFocus() {
		input.setFocus();
	}
}
