package com.ibm.collaboration.realtime.annotate.ui;

import com.ibm.collaboration.realtime.annotate.AnnotationManager;
import com.ibm.collaboration.realtime.annotate.LinkRange;
import com.ibm.collaboration.realtime.annotate.LinkifyAnnotationProvider;
import com.ibm.collaboration.realtime.annotate.strings.Messages;
import com.ibm.collaboration.realtime.ui.util.HTMLUtils;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.NotesLink;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class InsertLinkDialog extends Dialog {

    /**
     * Preset values from setUrl and setName, read when the controls are built; okPressed
     * overwrites both with the fields' contents.
     */
    private String theUrl, theName;
    private Text text, name;
    private final StyledText styledText;
    /**
     * Non-null means edit mode: the new link starts at currentRange.start. Null means insert at
     * the caret.
     */
    private StyleRange currentRange;

    /**
     * When false, the name field is disabled, and neither a drop nor a paste writes into it.
     */
    private boolean nameEnabled = true; // Whether to enable the Name field

    public InsertLinkDialog(final StyledText styledText) {
        // The null check only affects which shell becomes the parent; okPressed and cancelPressed
        // still call methods on styledText.
        super(styledText != null ? styledText.getShell() : null);

        this.styledText = styledText;
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        // Ignores the requested style and always uses title, close button and border in the
        // default orientation, so the shell has no resize trim.
        super.setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | getDefaultOrientation());
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        newShell.setImage(ImageCache.getImage("images/status/ST_Logo_16x16.png")); //$NON-NLS-1$
        newShell.setText(Messages.insert_link_title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        composite.setLayout(layout);

        createUrlTab(composite);

        return composite;
    }

    public void setName(String name) {
        this.theName = name;
    }

    public void setUrl(String url) {
        this.theUrl = url;
    }

    public void setCurrentRange(StyleRange currentRange){
        this.currentRange=currentRange;
    }

    @Override
    protected void okPressed() {
        theUrl = text.getText();
        theName = name.getText();
        try {
            // Backslashes become forward slashes and double quotes become single quotes. For
            // example, C:\docs\a.txt becomes C:/docs/a.txt before it is bound into linkHtml.
            theUrl = theUrl.replace('\\', '/');
            theUrl = theUrl.replace('"', '\'');
        } catch (Throwable exception) {
            // ignored
        }

        if (!LinkifyAnnotationProvider.getProtocolPattern().matcher(theUrl).find()) {
            theUrl = "http://" + theUrl.trim(); //$NON-NLS-1$
        }
        // Built once here, then rebuilt below if the name is empty, because the name is then
        // replaced by the URL.
        String replacementText = NLS.bind(Messages.linkHtml, new String[] {theUrl, HTMLUtils.convertPlainTextToHTML(theName)});
        if(currentRange!=null){
            // Editing mode, use the current link object
            LinkRange linkRange = new LinkRange();
            // In edit mode the range starts at the old link's start, and its length is the new
            // name's length. For a name "Docs", length is 4.
            linkRange.start = currentRange.start;
            if (theName == null || theName.length() == 0) {
                theName = theUrl;
                replacementText = NLS.bind(Messages.linkHtml, new String[] {theUrl, HTMLUtils.convertPlainTextToHTML(theName)});
            }
            linkRange.length = theName.length();
            linkRange.link = theUrl;
            linkRange.replacementText = replacementText;
            // The caret is moved to the link start before the insertion and to start plus the name
            // length after it. For start 10 and name "Docs", it ends at 14.
            styledText.setCaretOffset(currentRange.start);
            // disableModify and enableModify bracket only the insertion call, so the manager's
            // modify handling is switched off just while the link text goes in.
            AnnotationManager.getAnnotationManager(styledText).disableModify();
            AnnotationManager.getAnnotationManager(styledText).insertAnnotation(LinkifyAnnotationProvider.class, theName, linkRange);
            AnnotationManager.getAnnotationManager(styledText).enableModify();
            styledText.setCaretOffset(currentRange.start+theName.length());

        }else{
            // Default insert mode, create a new link object
            if (theName == null || theName.length() == 0) {
                // An empty name falls back to the URL, so the link text shows the address itself.
                theName = theUrl;
                replacementText = NLS.bind(Messages.linkHtml, new String[] {theUrl, HTMLUtils.convertPlainTextToHTML(theName)});
            }
            if (theName != null && theName.length() > 0) {
                // Unlike edit mode, no start or length is set on the range; the annotation goes in
                // at the caret's current position.
                LinkRange linkRange = new LinkRange();
                linkRange.link = theUrl;
                linkRange.replacementText = replacementText;
                AnnotationManager.getAnnotationManager(styledText).disableModify();
                AnnotationManager.getAnnotationManager(styledText).insertAnnotation(LinkifyAnnotationProvider.class, theName, linkRange);
                AnnotationManager.getAnnotationManager(styledText).enableModify();
                // Update caret to past name
                styledText.setCaretOffset(styledText.getCaretOffset()+theName.length());
            }
        }
        // Focus goes back to the editor before the base class closes the dialog.
        styledText.setFocus();
        super.okPressed();
        
    }

    @Override
    protected void cancelPressed() {
        styledText.setFocus();
        super.cancelPressed();
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control control = super.createButtonBar(parent);

        if (theUrl == null) {
            if(getButton(IDialogConstants.OK_ID)!=null){
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            }
        }

        return control;
    }

    private void createUrlTab(Composite parent) {
        Composite composite = new Composite (parent, SWT.NONE);
        // Three columns hold the label, the URL field and the paste button; the instruction and
        // tip labels span all three.
        GridLayout layout = new GridLayout(3, false);
        composite.setLayout (layout);

        Label instructionLabel = new Label(composite, SWT.NULL);
        instructionLabel.setText(Messages.insert_link_instruct);

        Label urlLabel = new Label(composite, SWT.NONE);
        urlLabel.setText(Messages.insert_link_url);

        // In a bidirectional UI the URL is right-aligned, but it is always kept left-to-right
        // because URLs read that way.
        if(!SwtUtils.isRunningBidiUI()) {
            text = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.LEFT | SWT.LEFT_TO_RIGHT);
        } else {
            text = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.RIGHT | SWT.LEFT_TO_RIGHT);
        }

        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The null check on the OK button is needed because this listener also fires while
                // the dialog area is built, before the button bar is created.
                if (text != null && getButton(IDialogConstants.OK_ID)!=null) {
                    if (text.getText().length() == 0 || text.getText().equals("http://")) { //$NON-NLS-1$
                        getButton(IDialogConstants.OK_ID).setEnabled(false);
                    } else {
                        if(!getButton(IDialogConstants.OK_ID).getEnabled()){
                            getButton(IDialogConstants.OK_ID).setEnabled(true);
                        }
                    }
                }
            }
        });

        text.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                // Clicking into a field that holds only the prefix places the caret after it, at
                // offset 7, so typing appends to the prefix.
                if ("http://".equals(text.getText())) { //$NON-NLS-1$
                    text.setSelection("http://".length()); //$NON-NLS-1$
                }
            }
        });

        // The drop target is the dialog area's parent, so text dropped anywhere on it is accepted,
        // not just on the URL field.
        DropTarget dropTarget = new DropTarget(parent.getParent(), DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK | DND.DROP_TARGET_MOVE | DND.DROP_DEFAULT);
        dropTarget.setTransfer(new Transfer[] {TextTransfer.getInstance()});

        dropTarget.addDropListener(new DropTargetAdapter() {

            @Override
            public void dragEnter(DropTargetEvent event) {
                // A default drop is resolved in this order of preference: copy, link, move, target
                // move, and otherwise none.
                if(event.detail == DND.DROP_DEFAULT){
                    if((event.operations & DND.DROP_COPY) != 0){
                        event.detail = DND.DROP_COPY;
                    } else if((event.operations & DND.DROP_LINK) !=0){
                        event.detail = DND.DROP_LINK;
                    } else if((event.operations & DND.DROP_MOVE) !=0){
                        event.detail = DND.DROP_MOVE;
                    } else if((event.operations & DND.DROP_TARGET_MOVE) !=0){
                        event.detail = DND.DROP_TARGET_MOVE;
                    } else {
                        event.detail = DND.DROP_NONE;
                    }
                }
            }

            @Override
            public void drop(DropTargetEvent event) {
                Object data = event.data;
                if (data instanceof String) {
                    // Exactly two lines are read as URL and then name. Anything else, such as one
                    // line or "a\nb\nc", goes whole into the URL field.
                    String[] split = ((String) data).split("\n"); //$NON-NLS-1$
                    if (split.length == 2) {
                        text.setText(split[0]);
                        if(nameEnabled)
                            name.setText(split[1]);
                    } else {
                        text.setText((String)data);
                    }
                } else if (data instanceof byte[]) {
                    // byte data is ignored
                }
            }
        });

        // A preset URL is shown as given. Otherwise the prefix is selected, so the first keystroke
        // replaces it.
        if (theUrl != null) {
            text.setText(theUrl);
        } else {
            text.setText("http://"); //$NON-NLS-1$
            text.setSelection(0, "http://".length()); //$NON-NLS-1$
        }

        //paste from clipboard button
        Button paste = new Button(composite, SWT.PUSH);
        // The tooltip and the accessible name give this image-only button its label.
        paste.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_PASTE));
        paste.setToolTipText(Messages.insert_link_paste);
        paste.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                pasteLink();
                ((Button)event.getSource()).setToolTipText(Messages.insert_link_paste);
            }
        });
        paste.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                e.result = Messages.insert_link_paste;
            }
        });

        Label nameLabel = new Label(composite, SWT.NULL);
        nameLabel.setText(Messages.insert_link_name);

        name = new Text(composite, SWT.SINGLE | SWT.BORDER);
        // A preset name is shown only when the name field is enabled.
        if (theName != null && nameEnabled) {
            name.setText(theName);
        }

        Label tipLabel = new Label(composite, SWT.NULL);
        tipLabel.setText(Messages.insert_link_tip);

        // Makes the inner grid composite fill the whole FormLayout area, inside its 10-pixel
        // margins.
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        formData.bottom = new FormAttachment(100, 0);
        composite.setLayoutData(formData);

        //Layout for instructional Label
        GridData instruction = new GridData(GridData.FILL_HORIZONTAL);
        instruction.horizontalSpan = 3;
        instructionLabel.setLayoutData(instruction);

        //Layout for Url label
        GridData urlLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        urlLabel.setLayoutData(urlLabelData);

        //Layout for Text field
        GridData grabText = new GridData(GridData.FILL_HORIZONTAL);
        // Sets the preferred width of the URL field; FILL_HORIZONTAL lets it grow wider.
        grabText.widthHint=275;
        text.setLayoutData(grabText);

        //Layout for paste from clipboard button
        GridData pasteButton = new GridData(GridData.HORIZONTAL_ALIGN_END);
        paste.setLayoutData(pasteButton);

        //Layout for Name label
        GridData nameLabelData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        nameLabel.setLayoutData(nameLabelData);

        //Layout for Name field
        GridData grabLabel = new GridData(GridData.FILL_HORIZONTAL);
        name.setLayoutData(grabLabel);

        //Layout for final description tag
        GridData tip = new GridData(GridData.FILL_HORIZONTAL);
        tip.horizontalSpan = 3;
        tipLabel.setLayoutData(tip);

        // Applied after the widgets are built, so a disabled name field stays empty unless a
        // preset was skipped above.
        name.setEnabled(nameEnabled);
        text.setFocus();
    }

    /**
     * Reads a little-endian 32-bit int from offset to offset+3, which must all be in range. For
     * example, bytes 01 00 00 00 give 1, and 00 00 00 80 give Integer.MIN_VALUE.
     */
    public static int getDword (byte[] bytes, int offset) {
        return ((bytes[offset + 3] & 0xff) << 24) |
               ((bytes[offset + 2] & 0xff) << 16) |
               ((bytes[offset + 1] & 0xff) << 8) |
               (bytes[offset] & 0xff);
    }

    /**
     * Reads a little-endian 16-bit value from offset and offset+1. For example, bytes FF FF give
     * -1 after the cast to short.
     */
    public static short getShort (byte[] bytes, int offset) {
        return (short) ((bytes[offset + 1] & 0xff) << 8 |
                (bytes[offset] & 0xff));
    }

    /**
     * Fills the fields from clipboard text only; non-text content is ignored. Any exception is
     * swallowed, and the clipboard is always disposed in the finally block.
     */
    private void pasteLink() {
        Clipboard clipboard = null;
        try {
            clipboard = new Clipboard(Display.getCurrent());
            Object obj = clipboard.getContents(TextTransfer.getInstance());
            if (obj instanceof String) {
                String bits = (String)obj;
                // Check to see if the content contains a Notes link
                if(bits != null && bits.indexOf("<NDL>") > -1){ //$NON-NLS-1$
                    // Parse the Notes link to retrieve the title and the link url
                    NotesLink li = NotesLink.parseNotesLink(bits);
                    // A parse result without a link leaves both fields unchanged.
                    if(li != null && li.m_link != null){
                        text.setText(li.getLink().trim());
                        if(nameEnabled){
                            name.setText(li.getTitle().trim());
                        }
                    }
                } else {
                    // Fall back to the generic link detection
                    String[] split = bits.split("\n"); //$NON-NLS-1$
                    // For a two-line clip, the URL field changes only if the first line matches
                    // the link pattern. The name is taken from the second line either way.
                    if (split.length == 2) {
                        if (LinkifyAnnotationProvider.getLinkPattern().matcher(split[0]).find()) {
                            text.setText(split[0].trim());
                        }
                        if(nameEnabled){
                            name.setText(split[1].trim());
                        }
                    } else {
                        if (LinkifyAnnotationProvider.getProtocolPattern().matcher(bits).find()) {
                            text.setText(bits.trim());
                        } else {
                            // Multi-line content: use the first line only
                            if(split.length>1)
                                text.setText("http://" + split[0].trim()); //$NON-NLS-1$
                            else
                                text.setText("http://" + bits.trim()); //$NON-NLS-1$
                        }
                    }
                }

            }
        } catch (Throwable exception) {
            // ignored
        } finally {
            if (clipboard != null) {
                clipboard.dispose();
            }
        }
    }

    /**
     * Must be called before the dialog opens, because createUrlTab reads the flag when it builds
     * the controls.
     */
    public void setNameEnabled(boolean enabled) {
        this.nameEnabled = enabled;

    }
}
