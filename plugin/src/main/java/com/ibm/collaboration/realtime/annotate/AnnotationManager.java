package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.annotate.strings.LogMessages;
import com.ibm.collaboration.realtime.ui.util.AnimatedGifTimer;
import com.ibm.collaboration.realtime.ui.util.GifAnimatingRunnable;
import com.ibm.collaboration.realtime.ui.widgets.EditMenu;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.progress.UIJob;

/**
 * Used to attach to a control to annotate specific words. This class in instantiated per StyledText
 * widget.  The class is used to provide functionality for finding specific words in a string and
 * modifying how their are displayed.  It should be used to find specific syntax, provide coloring
 * or to underline.
 * 
 * @see AnnotationProvider
 * @see PatternAnnotationProvider
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AnnotationManager implements ExtendedModifyListener, PaintListener, MouseTrackListener,
        MouseListener, MouseMoveListener, DisposeListener, VerifyKeyListener {
    private static final Logger logger = Logger.getLogger(AnnotationManager.class.getPackage()
            .getName());
    private static Set<AnnotationManager> registeredAnnotationManagers = new HashSet<AnnotationManager>();
    // SWT.MOD1 equals SWT.CTRL wherever Ctrl is the primary modifier. Otherwise the command-key
    // symbol is used as the label.
    public static String MODIFIER_KEY_NAME = (SWT.MOD1 == SWT.CTRL) ? "Ctrl+" : "\u2318";

    synchronized public static void addAnnotationManager(AnnotationManager annMgr) {
        registeredAnnotationManagers.add(annMgr);
    }

    synchronized public static void removeAnnotationManager(AnnotationManager annMgr) {
        registeredAnnotationManagers.remove(annMgr);
    }

    synchronized public static void refreshAnnotationManagers(boolean isEnabled) {
        for (Iterator iter = registeredAnnotationManagers.iterator(); iter.hasNext();) {
            AnnotationManager annMgr = (AnnotationManager) iter.next();
            annMgr.setIsDrawingAnnotations(isEnabled);
        }
    }

    synchronized public static void removeAllAnnotationsLike(IAnnotationProperties properties) {
        for (Iterator iter = registeredAnnotationManagers.iterator(); iter.hasNext();) {
            AnnotationManager annMgr = (AnnotationManager) iter.next();
            annMgr.removeAnnotationsLike(properties);
        }
    }

    /**
     * Get the registered annotation manager for the given text, creating a new one if none exists.
     * 
     * @param text
     *            Text to annotate.
     * @return The annotation manager attached to the text.
     */
    synchronized public static AnnotationManager getAnnotationManager(StyledText text) {
        // Controls are matched by identity. A new manager adds itself to the registry in its
        // constructor, so the next call for the same control finds it.
        for (Iterator iter = registeredAnnotationManagers.iterator(); iter.hasNext();) {
            AnnotationManager annMgr = (AnnotationManager) iter.next();
            if (annMgr.annotatedText == text) {
                return annMgr;
            }
        }
        return new AnnotationManager(text);
    }

    /**
     * The text control being annotated on.
     */
    final private StyledText annotatedText;

    /**
     * Flag to display the annotations.
     */
    private boolean isDrawingAnnotations;

    /**
     * Holds mapping of annotations for his manager
     */
    final private TreeSet<Object> annotations;

    /**
     * The annotation provider manager
     */
    final private AnnotationProviderManager annotationProviderManager;

    private EditMenu editMenu;

    /**
     * Timer cancelled whenever the text is painted, if set.
     */
    final private Timer timer;

    private boolean isRichTextEnabled = false;

    boolean overrideMenu = false;

    /**
     * Track the last index annotated to know where to update from.
     */
    private int lastAnnotated = 0;

    /**
     * keep style ranges when inserting new text.
     */
    private boolean isKeepStyle = false;

    /**
     * Lock held while handling text modifications.
     */
    private final Object paintModifyLock = new Object();

    private Cursor cursor = null;

    /**
     * Construct a new annotation manager attached to specific text.
     * 
     * @param annotatedText
     *            Text to annotate.
     */
    public AnnotationManager(StyledText annotatedText) {
        // Providers are created before the disposed check, so a disposed control still triggers
        // provider creation before the exception.
        EclipsePlugin.getDefault().createAnnotationProviders();
        if (annotatedText.isDisposed()) {
            throw new RuntimeException(LogMessages.styledtext_is_disposed);
        }
        this.annotatedText = annotatedText;
        // Drawing starts on only when at least one provider is enabled.
        this.isDrawingAnnotations = AnnotationProviderManager.getInstance().hasProvidersEnabled();
        this.annotations = new TreeSet(new AnnotationPositionComparator());
        this.annotationProviderManager = AnnotationProviderManager.getInstance();
        this.timer = null;
        this.annotatedText.addExtendedModifyListener(this);
        this.annotatedText.addPaintListener(this);
        this.annotatedText.addMouseTrackListener(this);
        this.annotatedText.addMouseListener(this);
        this.annotatedText.addMouseMoveListener(this);
        this.annotatedText.addDisposeListener(this);
        this.annotatedText.addVerifyKeyListener(this);
        this.annotatedText.addListener(SWT.MenuDetect, menuDetectListener);
        // Read-only controls activate the annotation under the caret on Return and get no
        // EditMenu, so getContextMenu returns null for them.
        if ((this.annotatedText.getStyle() & SWT.READ_ONLY) != 0) {
            this.annotatedText.addTraverseListener(new TraverseListener() {
                public void keyTraversed(TraverseEvent e) {
                    if (e.detail == SWT.TRAVERSE_RETURN) {
                        try {
                            Point point = annotatedText.getLocationAtOffset(annotatedText
                                    .getCaretOffset());
                            // Any failure here, including a provider that is not an
                            // IReadOnlyListener, is swallowed by the catch below, and Return then
                            // does nothing.
                            AnnotationItem annItem = getAnnotationAt(point.x, point.y);
                            if (annItem != null) {
                                ActivationEvent actEvent = new ActivationEvent(annItem, annItem
                                        .getStyledText().getDisplay().getCursorLocation());
                                ((IReadOnlyListener) annItem.getAnnotationProvider())
                                        .activateSelection(actEvent);
                            }
                        } catch (Throwable ex) {
                        }
                    }
                }
            });
        } else {
            editMenu = new EditMenu(this.annotatedText);
            this.annotatedText.setMenu(editMenu.getMenu());
        }
        // Registering makes this manager reachable from the static refresh and remove methods, and
        // from getAnnotationManager.
        addAnnotationManager(this);
        this.annotatedText.addPaintObjectListener(new PaintObjectListener() {
            public void paintObject(PaintObjectEvent event) {
                StyleRange style = event.style;
                if (style instanceof ImageStyleRange) {
                    ImageStyleRange range = (ImageStyleRange) style;
                    if (style.metrics != null && range.image != null) {
                        int x = event.x;
                        // Aligns the image baseline with the text baseline. For example, with a
                        // line ascent of 12 and an image ascent of 16, the image is drawn 4 pixels
                        // above event.y.
                        int y = event.y + event.ascent - style.metrics.ascent;
                        // A frame of -1 marks a range that has not been painted yet. Setting it to
                        // 0 ensures the first draw and the GIF timer registration happen once per
                        // range.
                        if (range.frame == -1) {
                            range.frame = 0;
                            try {
                                event.gc.drawImage(range.image, x, y);
                            } catch (Exception e) {
                            }
                            // Animated GIF support.
                            GifAnimatingRunnable runnable = range.runnable;
                            runnable.setup(range.originalFile, annotatedText, x, y);
                            try {
                                // The runnable is only marked visible if the timer accepted it. An
                                // IllegalStateException leaves the image drawn once but not
                                // animated.
                                if (AnimatedGifTimer.getInstance(annotatedText).addGif(runnable)) {
                                    runnable.isVisible = true;
                                    range.runnable = runnable;
                                }
                            } catch (IllegalStateException e) {
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Set to true if rich annotation support is enabled. Rich annotation support would allow the
     * annotatation provider to place their own styel range within the associated text.
     * 
     * @param isRichTextEnabled
     *            True if rich text support is enabled.
     */
    public void setRichTextEnabled(boolean isRichTextEnabled) {
        this.isRichTextEnabled = isRichTextEnabled;
    }

    /**
     * Enable/disable listeners. Useful when dealing with a recycled text control.
     * 
     * @param isEnabled
     *            True for enabled listeners.
     */
    public void enableListeners(boolean isEnabled) {
        // Only these six listeners are toggled. The verify-key, menu-detect, traverse and
        // paint-object listeners stay attached.
        if (isEnabled) {
            this.annotatedText.addExtendedModifyListener(this);
            this.annotatedText.addPaintListener(this);
            this.annotatedText.addMouseTrackListener(this);
            this.annotatedText.addMouseListener(this);
            this.annotatedText.addMouseMoveListener(this);
            this.annotatedText.addDisposeListener(this);
        } else {
            this.annotatedText.removeExtendedModifyListener(this);
            this.annotatedText.removePaintListener(this);
            this.annotatedText.removeMouseTrackListener(this);
            this.annotatedText.removeMouseListener(this);
            this.annotatedText.removeMouseMoveListener(this);
            this.annotatedText.removeDisposeListener(this);
        }
    }

    public AnnotationProviderManager getProviderManager() {
        return this.annotationProviderManager;
    }

    /**
     * Remove any listeners from the styled text.
     */
    public void widgetDisposed(DisposeEvent event) {
        // Exceptions are ignored so that disposal of the control continues. Unregistering keeps
        // getAnnotationManager from returning a manager for a disposed control.
        try {
            // Clear our internal data structures.
            annotations.clear();
            dispose();
            annotatedText.removePaintListener(this);
            annotatedText.removeMouseTrackListener(this);
            annotatedText.removeMouseListener(this);
            annotatedText.removeMouseMoveListener(this);
            annotatedText.removeDisposeListener(this);
            removeAnnotationManager(this);
        } catch (Exception e) {
        }
    }

    public void mouseDoubleClick(MouseEvent event) {
    }

    public void mouseUp(MouseEvent event) {
    }

    public void mouseEnter(MouseEvent event) {
    }

    public void mouseExit(MouseEvent event) {
    }

    // The cursor field is non-null exactly while the hand cursor is shown. It is created once on
    // entering an activatable annotation and disposed on leaving it.
    public void mouseMove(MouseEvent event) {
        if (!isDrawingAnnotations) {
            return;
        }
        AnnotationItem annItem = getAnnotationAt(event.x, event.y);
        if (annItem != null && annItem.getAnnotationProvider().hasActivationHandler()) {
            if (cursor != null) {
                return;
            }
            cursor = new Cursor(annotatedText.getDisplay(), SWT.CURSOR_HAND);
            annotatedText.setCursor(cursor);
        } else {
            // clear any cursor
            if (cursor == null) {
                return;
            }
            annotatedText.setCursor(null);
            cursor.dispose();
            cursor = null;
        }

    }

    // Disposes the cursor and the edit menu. The cursor field is not reset here.
    public void dispose() {
        if (cursor != null && !cursor.isDisposed()) {
            cursor.dispose();
        }
        if (editMenu != null && !editMenu.isDisposed()) {
            editMenu.dispose();
        }
    }

    // Button 10 is the synthetic value that verifyKey sends for Shift+F10. On Win32 the
    // overrideMenu flag set here is what menuDetectListener later reads to cancel the context
    // menu.
    public void mouseDown(MouseEvent event) {
        AnnotationItem annItem = getAnnotationAt(event.x, event.y);
        if (annItem != null) {
            if (annItem.isReadOnly()
                    && (annItem.getAnnotationProvider() instanceof IReadOnlyListener)) {
                if (event.button == 1) {
                    ActivationEvent actEvent = new ActivationEvent(annItem, annItem
                            .getStyledText().getDisplay().getCursorLocation());
                    ((IReadOnlyListener) annItem.getAnnotationProvider()).activateSelection(actEvent);
                }
            } else if (event.button == 3 || event.button == 10) {
                if (OSUtils.isWin32()) {
                    if (getContextMenu() != null) {
                        getContextMenu().setLocation(Display.getDefault().getCursorLocation());
                    }
                    if (!annItem.getAnnotationProvider().hasActivationHandler()) {
                        this.overrideMenu = false;
                        return;
                    }
                    this.overrideMenu = true;
                    Point point = annItem.getStyledText().toDisplay(event.x, event.y);
                    // A real right click uses the pointer position. The keyboard case keeps the
                    // caret location converted to display coordinates.
                    if (event.button == 3) {
                        point = annItem.getStyledText().getDisplay().getCursorLocation();
                    }
                    annItem.getAnnotationProvider().handleActivate(annItem, point);
                }
            }
        } else if (event.button == 3 || event.button == 10) {
            this.overrideMenu = false;
            if (getContextMenu() != null) {
                getContextMenu().setLocation(Display.getDefault().getCursorLocation());
            }
        }
    }

    public void mouseHover(MouseEvent event) {
        if (!isDrawingAnnotations) {
            return;
        }
        AnnotationItem annItem = getAnnotationAt(event.x, event.y);
        if (annItem != null && annItem.getAnnotationProvider().hasActivationHandler()) {
            annotatedText.setToolTipText(annItem.getAnnotationProvider().getToolTip(annItem));
        } else if (annItem != null) {
            annotatedText.setToolTipText(annItem.getAnnotationProvider().getToolTip(annItem));
        } else {
            annotatedText.setToolTipText(null);
        }
    }

    /**
     * Get the annotation under the specified point. Returns null if none is found.
     * 
     * @param x
     *            Horizontal value to search.
     * @param y
     *            Vertical value to search.
     * @return The annotation at the specified point, or null.
     */
    public AnnotationItem getAnnotationAt(int x, int y) {
        // getOffsetAtLocation throws IllegalArgumentException when the point is not over a
        // character, and that is reported as no annotation.
        try {
            return getAnnotationAtOffset(annotatedText.getOffsetAtLocation(new Point(x, y)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 
     * Get the annotation that occurs at the specified offset. Returns null if none is found.
     * 
     * @param offset
     *            Offset value to search for.
     * @return The annotation at the offset or null if nothing is found.
     */
    public AnnotationItem getAnnotationAtOffset(int offset) {
        // Annotations are ordered by end index, so this tail set starts at the first annotation
        // whose end index is at least offset. It is returned only if it also begins at or before
        // offset. The end is inclusive. For example, with annotations [2,5] and [8,12], offset 10
        // yields [8,12], offset 5 yields [2,5], and offset 6 yields null.
        SortedSet subset = this.annotations.tailSet(new Integer(offset));
        if (subset.size() != 0) {
            AnnotationItem firstAnn = (AnnotationItem) subset.first();
            if (firstAnn.getBeginIndex() <= offset && firstAnn.getEndIndex() >= offset) {
                return firstAnn;
            }
        }
        return null;
    }

    /**
     * A StyledText modify listener.
     * 
     * @see ExtendedModifyListener
     * @see org.eclipse.swt.custom.ExtendedModifyListener#modifyText(org.eclipse.swt.custom.ExtendedModifyEvent)
     */
    public final void modifyText(ExtendedModifyEvent e) {
        // This flag is checked outside the lock, so disableModify takes effect without waiting for
        // a pass in progress.
        if (!modifyEnabled) {
            return;
        }
        // Serialize handling of modifications
        synchronized (paintModifyLock) {
            if (!isDrawingAnnotations) {
                return;
            }
            String text = annotatedText.getText();
            // end is the end of the inserted text in the new content, and length is the net
            // change. For example, replacing 3 characters at offset 10 with 5 new ones gives start
            // 10, end 15 and length +2.
            handleModifyText(e.start, e.start + e.length, e.length - e.replacedText.length(),
                    e.replacedText, text);
        }
    }

    /**
     * Verifies whether or not the two ranges overlap.
     * 
     * @param start
     *            Start of the first range.
     * @param length
     *            Length of the first range.
     * @param rangeStart
     *            Start of the second range.
     * @param rangeEnd
     *            End of the second range.
     * @return True if the range defined by rangeStart/rangeEnd overlaps start/length.
     */
    public static boolean overlapsRange(int start, int length, int rangeStart, int rangeEnd) {
        // Event that didn't modify text.
        if (rangeStart == rangeEnd) {
            return false;
        }
        if ((rangeEnd > start && rangeStart <= start)
                || (rangeStart < start + length && rangeEnd >= start + length)) {
            return true;
        }
        if (rangeStart >= start && rangeEnd <= start + length) {
            return true;
        }
        return false;
    }

    // Removes or shifts annotations touched by an edit, then rescans the words from min(start,
    // lastAnnotated) up to end. Any failure is logged at WARNING and dropped, so the annotation
    // set is left as far as the pass got.
    protected void handleModifyText(int start, int end, int length, String replacedText,
            String currentText) {
        try {
            if (annotatedText.isDisposed()) {
                return;
            }
            // clear the styles when text is completely cleared
            if (currentText.length() == 0) {
                lastAnnotated = 0;
                annotatedText.setStyleRanges(new StyleRange[] {});
                // Clean out animated gifs
                for (Iterator iter = annotations.iterator(); iter.hasNext();) {
                    AnnotationItem annItem = (AnnotationItem) iter.next();
                    if (annItem.getStyle() instanceof ImageStyleRange) {
                        ImageStyleRange style = (ImageStyleRange) annItem.getStyle();
                        if (style.runnable != null) {
                            style.runnable.cancel();
                            AnimatedGifTimer.cancelTask(annotatedText, style.runnable);
                        }
                    }
                }
                AnimatedGifTimer.remove(annotatedText);
                annotations.clear();
                return;
            }
            int realStart = start;
            int replacedLength = replacedText.length();
            boolean needsReprocessingToEndOfWord = false;
            boolean needsReprocessingFromStartOfWord = false;
            // Start equal to end means nothing was inserted and the edit only removed text.
            if (start == end) {
                // Nothing was inserted; text was only removed.
                int beforeEnd = end - 1;
                // If we are located inside a word, always invalidate the word.
                if (beforeEnd >= 0
                        && !(Character.isWhitespace(currentText.charAt(beforeEnd)))
                        && (end < currentText.length())
                        && !(Character.isWhitespace(currentText.charAt(end)))) {
                    // Invalidate since we aren't sure to what word we belong.
                    needsReprocessingToEndOfWord = true;
                    needsReprocessingFromStartOfWord = true;
                } else if (replacedText.length() != 0) {
                    // Reprocess the neighbouring word when the removed text began or ended
                    // inside a word.
                    if (!(Character.isWhitespace(replacedText.charAt(0)))) {
                        needsReprocessingFromStartOfWord = true;
                    }
                    if (!(Character.isWhitespace(replacedText.charAt(replacedLength - 1)))) {
                        needsReprocessingToEndOfWord = true;
                    }
                }
                // If we removed from the beginning we must do the end.
                if (start == 0) {
                    needsReprocessingToEndOfWord = true;
                }
                // Removed text began with whitespace directly after a word
                if (replacedText.length() > 0
                        && Character.isWhitespace(replacedText.charAt(0)) && end > 0
                        && (!Character.isWhitespace(currentText.charAt(end - 1)))) {
                    needsReprocessingToEndOfWord = true;
                    needsReprocessingFromStartOfWord = true;
                }
            } else {
                // Text inserted
                // If we started at the beginning we must do the end.
                if (start == 0) {
                    needsReprocessingToEndOfWord = true;
                }
                // If we went to the end we must do the beginning.
                if (end == currentText.length()) {
                    needsReprocessingFromStartOfWord = true;
                }
                // Some text remains on both sides of the inserted text.
                if ((start >= 1 && start <= currentText.length() - 1)
                        && (end >= 1 && end < currentText.length())) {
                    needsReprocessingFromStartOfWord = true;
                    needsReprocessingToEndOfWord = true;
                    // Our starting point is not in the middle of a word.
                    if (Character.isWhitespace(currentText.charAt(start - 1))) {
                        needsReprocessingFromStartOfWord = false;
                    }
                }
            }
            if (start >= annotatedText.getTopIndex() && needsReprocessingFromStartOfWord) {
                // Find beginning of word.
                while (start > 0) {
                    start--;
                    if (Character.isWhitespace(currentText.charAt(start))) {
                        break;
                    }
                }
            }
            if (end >= annotatedText.getTopIndex() && needsReprocessingToEndOfWord) {
                // Find end of word.
                while (end < currentText.length()) {
                    if (Character.isWhitespace(currentText.charAt(end++))) {
                        break;
                    }
                }
            }
            Iterator iter = annotations.iterator();
            // A priorStart of 0 means no annotation was removed. A removed annotation that begins
            // at 0 leaves it at 0 as well, so lastAnnotated is then not pulled back.
            int priorStart = 0;
            while (iter.hasNext()) {
                AnnotationItem current = ((AnnotationItem) iter.next());
                // If the modification is in the middle of a annotated section,
                // always remove the annotation.
                if (current.overlapsRange(realStart, realStart + replacedLength)) {
                    if (current.getStyle() instanceof ImageStyleRange) {
                        ImageStyleRange style = (ImageStyleRange) current.getStyle();
                        if (style.runnable != null) {
                            style.runnable.cancel();
                            AnimatedGifTimer.cancelTask(annotatedText, style.runnable);
                        }
                    }
                    if (priorStart == 0 || current.getBeginIndex() < priorStart) {
                        priorStart = current.getBeginIndex();
                    }
                    current.removeStyle();
                    // Removal has to go through the iterator, because removing from the TreeSet
                    // directly while iterating would fail the iteration.
                    iter.remove();
                } else {
                    // Adjust any annotations we process that appear after our
                    // user's insertion.
                    if (current.beginsAfter(start)) {
                        // Annotations after the edit point are moved by the net change in length
                        // before being tested against the widened range.
                        current.updateOffset(length, currentText.length());
                    }
                    boolean recalculate = current.overlapsRange(start, end)
                            || current.endsAfter(currentText.length());
                    // Annotations that the widened range touches, or that now run past the end of
                    // the text, are dropped so the rescan can recreate them.
                    if (recalculate) {
                        // Our modification overlapped a portion of a text where
                        // something was annotated. Remove all trace of it and
                        // continue.
                        if (current.getStyle() instanceof ImageStyleRange) {
                            ImageStyleRange style = (ImageStyleRange) current.getStyle();
                            if (style.runnable != null) {
                                style.runnable.cancel();
                                AnimatedGifTimer.cancelTask(annotatedText, style.runnable);
                            }
                            String replText = style.plainText;
                            int locStart = style.start;
                            int locLength = style.length;
                            if (priorStart == 0 || current.getBeginIndex() < priorStart) {
                                priorStart = current.getBeginIndex();
                            }
                            // Put back the replacement text.
                            current.removeStyle();
                            iter.remove();
                            isKeepStyle = true;
                            // replaceTextRange fires a new modify event synchronously. That event
                            // re-enters handleModifyText on the same thread, because the monitor
                            // is reentrant, and reannotates the restored plain text. This pass
                            // returns so it does not keep working on a currentText that no longer
                            // matches the control.
                            annotatedText.replaceTextRange(locStart, locLength, replText);
                            return;
                        } else {
                            if (priorStart == 0 || current.getBeginIndex() < priorStart) {
                                priorStart = current.getBeginIndex();
                            }
                            current.removeStyle();
                            iter.remove();
                        }
                    }
                }
            }
            if (priorStart != 0) {
                lastAnnotated = priorStart;
            }
            int beginIndex = -1;
            // update our start
            start = (start < lastAnnotated) ? start : lastAnnotated;
            int newLastAnnotated = lastAnnotated;
            // Splits currentText[start, end] at whitespace into words [beginIndex, q). The q ==
            // end case closes the last word. For example, with "hi there" and a range of 0 to 8,
            // the words are "hi" [0,2) and "there" [3,8).
            for (int q = start; q <= end; q++) {
                if (q == end || q >= 0 && q < currentText.length()
                        && Character.isWhitespace(currentText.charAt(q))) {
                    if (beginIndex == -1 && q != end) {
                        continue;
                    }
                    // Default handling of end/beginning
                    if (beginIndex == -1) {
                        // No word is open at end, so back up from end to the whitespace before the
                        // word that ends there.
                        int wordStart = end;
                        while (wordStart > 0) {
                            wordStart--;
                            if (Character.isWhitespace(currentText.charAt(wordStart))) {
                                break;
                            }
                        }
                        beginIndex = wordStart + 1;
                    }
                    AnnotationItem annItem = new AnnotationItem(annotatedText, currentText
                            .substring(beginIndex, q), beginIndex, q);
                    int oldEnd = annItem.getEndIndex();
                    // Users change made us get a new end-index
                    if (annotationProviderManager.canAnnotate(currentText.charAt(end - 1), annItem,
                            isRichTextEnabled)) {
                        annotations.add(annItem);
                        isKeepStyle = true;
                        if (annItem.getEndIndex() != oldEnd) {
                            int difference = oldEnd - annItem.getEndIndex();
                            currentText = currentText.substring(0, beginIndex)
                                    + annItem.getAnnotatedText() + currentText.substring(q);
                            end -= difference;
                            q -= difference;
                        }
                        newLastAnnotated = oldEnd;
                    }
                    beginIndex = -1;
                } else {
                    // we are in a word
                    if (beginIndex == -1) {
                        beginIndex = q;
                    }
                }
            }
            // blindly find multi-word annotations
            AnnotationItem annItem = new AnnotationItem(annotatedText, currentText, 0, end);
            if (annotationProviderManager.canAnnotateMultipleWords(annItem, isRichTextEnabled)) {
                annotations.add(annItem);
                newLastAnnotated = end;
            }
            // repaint to display the multi-word annotations
            annotatedText.redraw();
            // The next edit rescans from this point unless an earlier annotation is removed.
            lastAnnotated = newLastAnnotated;
        } catch (Throwable t) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, t.getMessage(), t);
            }
        }
    }

    /**
     * A StyledText paint listener.
     * 
     * @see PaintListener
     * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
     */
    public void paintControl(PaintEvent event) {
        // Cancel any previous timer operations.
        if (timer != null) {
            timer.cancel();
        }
        if (!isDrawingAnnotations) {
            return;
        }
        if (annotatedText.isDisposed()) {
            return;
        }
        if (event.gc == null) {
            return;
        }
        // Draw the annotations lying in the visible range.
        for (Iterator iter = annotations.iterator(); iter.hasNext();) {
            AnnotationItem anno = (AnnotationItem) iter.next();
            try {
                int top = 0;
                // On Mac and Linux the top is taken as the character offset at the client origin,
                // elsewhere as the offset of the top line. The bottom falls back to the text length
                // when the corner lookup throws.
                if (OSUtils.isMac() || OSUtils.isLinux()) {
                    top = annotatedText.getOffsetAtLocation(new Point(0, 0));
                } else {
                    top = annotatedText.getOffsetAtLine(annotatedText.getTopIndex());
                }
                int bottom = annotatedText.getText().length();
                Rectangle rect = annotatedText.getClientArea();
                try {
                    bottom = annotatedText.getOffsetAtLocation(new Point(rect.width, rect.height));
                } catch (Throwable e) {
                }
                if (anno.getBeginIndex() >= top && anno.getEndIndex() <= bottom) {
                    if (anno.getStyle() instanceof ImageStyleRange) {
                        ImageStyleRange style = (ImageStyleRange) anno.getStyle();
                        if (style.runnable != null) {
                            // A GIF keeps animating only while its start position lies inside the
                            // client area, whether or not the annotation itself is drawn.
                            if (rect.contains(annotatedText.getLocationAtOffset(style.start))) {
                                style.runnable.isVisible = true;
                            } else {
                                style.runnable.isVisible = false;
                            }
                        }
                    }
                    anno.drawAnnotations(event.gc);
                } else {
                    if (anno.getStyle() instanceof ImageStyleRange) {
                        ImageStyleRange style = (ImageStyleRange) anno.getStyle();
                        if (style.runnable != null) {
                            if (rect.contains(annotatedText.getLocationAtOffset(style.start))) {
                                style.runnable.isVisible = true;
                            } else {
                                style.runnable.isVisible = false;
                            }
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Set to true to draw annotations on this text control.
     * 
     * @param isRegistered
     *            True to enable drawing of annotations on this control.
     */
    protected void setIsDrawingAnnotations(boolean isRegistered) {
        // Enabling schedules a full rescan one second later, in a system UI job, with forceRefresh
        // set while it runs. Disabling clears the annotations at once and redraws asynchronously.
        this.isDrawingAnnotations = isRegistered;
        if (isDrawingAnnotations) {
            lastAnnotated = 0;
            UIJob job = new UIJob("setAnnotations") {
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    if (!annotatedText.isDisposed()) {
                        String text = annotatedText.getText();
                        int length = annotatedText.getCharCount();
                        // The space is added only to the string handed to handleModifyText, never
                        // to the control. For example, "hello" is scanned as "hello " with a
                        // length of 6.
                        if (text.length() != 0 && text.charAt(text.length() - 1) != ' ') {
                            text = text + " ";
                            length += 1;
                        }
                        annotationProviderManager.forceRefresh = true;
                        handleModifyText(0, length, 0, text, text);
                        annotationProviderManager.forceRefresh = false;
                    }
                    return Status.OK_STATUS;
                }
            };
            job.setSystem(true);
            job.schedule(1000);
        } else {
            annotations.clear();
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    annotatedText.redraw();
                }
            });
        }
    }

    /**
     * Find all annotations like this one and remove them. This would occur after a user modified or
     * removed an annotation and we need to ensure that all annotations like that are fully removed
     * and cleanned up.
     * 
     * @param properties
     *            Annotation specifies properties to remove all like.
     */
    protected void removeAnnotationsLike(IAnnotationProperties properties) {
        // Matches on the exact provider class and on equal modified text. A full rescan follows
        // only if something was removed.
        boolean removed = false;
        for (Iterator iter = annotations.iterator(); iter.hasNext();) {
            AnnotationItem annItem = (AnnotationItem) iter.next();
            if (annItem.getAnnotationProvider().getClass() == properties.getAnnotationProvider()
                    .getClass()
                    && annItem.getModifiedAnnotatedText().equals(
                            properties.getModifiedAnnotatedText())) {
                iter.remove();
                removed = true;
            }
        }
        if (removed) {
            handleModifyText(0, this.annotatedText.getCharCount(), 0, "",
                    this.annotatedText.getText());
        }
    }

    /**
     * A comparator which will sort all annotations based on their end range index. The comparator
     * should only be used to compare two integers or two annotations. It will throw if
     * non-Integer/AnnotationItem objects are compared.
     */
    private class AnnotationPositionComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            // Only Integers and AnnotationItems may be compared, so the set can be probed with a
            // bare Integer offset. Because the key is the end index alone, two annotations with
            // the same end compare as equal, and the TreeSet keeps only the first one added.
            if (((!(o1 instanceof Integer) && !(o1 instanceof AnnotationItem)) || ((!(o2 instanceof Integer) && !(o2 instanceof AnnotationItem))))) {
                throw new IllegalArgumentException(LogMessages.wrong_type_to_compare);
            }
            int first = ((o1 instanceof Integer) ? ((Integer) o1).intValue()
                    : ((AnnotationItem) o1).getEndIndex());
            int second = ((o2 instanceof Integer) ? ((Integer) o2).intValue()
                    : ((AnnotationItem) o2).getEndIndex());
            // Both values are non-negative text offsets, so the subtraction cannot overflow.
            return first - second;
        }

        public boolean equals(Object obj) {
            return obj instanceof AnnotationPositionComparator;
        }
    }

    // While false, edits to the control are not annotated at all.
    boolean modifyEnabled = true;

    public void disableModify() {
        modifyEnabled = false;
    }

    public void enableModify() {
        modifyEnabled = true;
    }

    /**
     * Split from standard insert display, allows for inserting annotations properties directly.
     * This should be used sparingly.
     * 
     * @param replacementText
     *            Reprsents the text which is held internally, possibly different
     *            than what is displayed. This is most extrememly true when working with multi-word
     *            replacements such as URL's.
     * @param properties
     *            Properties specifies the string and properties to be insrted here.
     */
    public void insertAnnotation(Class<?> cls, String replacementText, AnnotatedRange properties) {
        int offset = annotatedText.getCaretOffset();
        boolean hasSelection = annotatedText.getSelectionText() != null
                && annotatedText.getSelectionText().length() > 0;
        if (hasSelection) {
            // A selection takes precedence over the caret, so the annotation starts at the
            // selection's beginning.
            offset = annotatedText.getSelectionRange().x;
        }
        AnnotationItem item = getAnnotationAtOffset(offset);
        // An annotation already at this offset is replaced rather than nested.
        if (item != null) {
            replaceAnnotation(cls, item, replacementText, properties);
            this.isKeepStyle = true;
            return;
        }
        int length = replacementText.length();
        if (hasSelection) {
            annotatedText.insert(replacementText);
            annotatedText.setCaretOffset(offset);
        } else {
            // Without a selection a space follows the inserted text. properties.length still
            // covers only replacementText.
            annotatedText.insert(replacementText + " ");
            annotatedText.setCaretOffset(offset + 1);
        }
        properties.start = offset;
        properties.length = length;
        AnnotationItem newItem = new AnnotationItem(annotatedText, replacementText,
                properties.start, properties.start + properties.length);
        if (annotationProviderManager.insertAnnotation(cls, newItem, replacementText, properties,
                isRichTextEnabled)) {
            this.isKeepStyle = true;
            // Store the new annotation.
            this.annotations.add(newItem);
            this.annotatedText.redraw();
        }
    }

    /**
     * Replaces the annotation in the style of the provided annotation properties.
     * 
     * @param newProperties
     *            Annotation whose style range is replaced.
     * @param replacementText
     *            Text to replace the old style range with.
     */
    public void replaceAnnotation(Class<?> cls, IAnnotationProperties newProperties,
            String replacementText, AnnotatedRange properties) {
        StyleRange replaceStyle = newProperties.getStyle();
        int offset = annotatedText.getCaretOffset();
        // replaceStyle equals null when this is immediately
        // selected after typing it.
        if (replaceStyle != null) {
            // The old range is restyled, selected, and then cleared, so the insert below
            // overwrites the old text. The new text then starts where the old style began.
            int beginIndex = replaceStyle.start;
            int length = replaceStyle.length;
            // Replace the range on this style with the new replacement text.
            // We may lose styles since we are using two seperate styles for a
            // single
            // text.
            if (replaceStyle instanceof AnnotatedRange) {
                ((AnnotatedRange) replaceStyle).replacementText = properties.replacementText;
            }
            annotatedText.setStyleRanges(beginIndex, length, new int[] { beginIndex, length },
                    new StyleRange[] { replaceStyle });
            annotatedText.setSelectionRange(beginIndex, length);
            annotatedText.setStyleRanges(beginIndex, length, new int[] { beginIndex, length }, null);
            offset = beginIndex;
        }
        int length = replacementText.length();
        annotatedText.insert(replacementText);
        annotatedText.setCaretOffset(offset + length);
        properties.start = offset;
        properties.length = length;
        // Discard any old annotation properties which looks like this
        // one.
        removeAnnotationsLike(newProperties);
        AnnotationItem newItem = new AnnotationItem(annotatedText, replacementText,
                properties.start, properties.start + properties.length);
        if (annotationProviderManager.insertAnnotation(cls, newItem, replacementText, properties,
                isRichTextEnabled)) {
            this.annotations.add(newItem);
            this.annotatedText.redraw();
        }
    }

    public void verifyKey(VerifyEvent event) {
        // Shift+F10 opens the context menu at the caret.
        if ((event.stateMask & SWT.SHIFT) != 0 && event.keyCode == SWT.F10) {
            // The synthetic event stands in for a click with button 10. If the caret location
            // throws, x and y stay 0.
            Event newEvent = new Event();
            newEvent.widget = event.widget;
            newEvent.button = 10;
            try {
                Point point = this.annotatedText.getLocationAtOffset(annotatedText.getCaretOffset());
                newEvent.x = point.x;
                newEvent.y = point.y;
            } catch (IllegalArgumentException ignore) {
            }
            mouseDown(new MouseEvent(newEvent));
            menuDetectListener.handleEvent(newEvent);
        }
    }

    public Menu getContextMenu() {
        if (editMenu != null) {
            return editMenu.getMenu();
        }
        return null;
    }

    // On Win32 the decision was already made in mouseDown. Elsewhere the event carries display
    // coordinates, which are converted to control coordinates here.
    private final Listener menuDetectListener = new Listener() {
        public void handleEvent(Event event) {
            if (OSUtils.isWin32()) {
                if (overrideMenu) {
                    event.doit = false;
                }
                return;
            }

            Point tempPoint = annotatedText.toControl(event.x, event.y);
            AnnotationItem annItem = getAnnotationAt(tempPoint.x, tempPoint.y);
            if (annItem != null && annItem.getAnnotationProvider().hasActivationHandler()) {
                overrideMenu = true;
                event.doit = false;
                Point point = annItem.getStyledText().toDisplay(tempPoint.x, tempPoint.y);
                annItem.getAnnotationProvider().handleActivate(annItem, point);
            } else {
                overrideMenu = false;
                event.doit = true;
                if (getContextMenu() != null) {
                    getContextMenu().setLocation(Display.getDefault().getCursorLocation());
                }
            }
        }
    };

    /**
     * Get insertion status.
     * 
     * @return True if text is being inserted and we want to keep all text styles on.
     */
    public boolean getIsKeepStyle() {
        return this.isKeepStyle;
    }

    /**
     * Set insertion status.
     * 
     * @param isKeepStyle
     *            True if styles should be kept, false otherwise.
     */
    public void setIsKeepStyle(boolean isKeepStyle) {
        this.isKeepStyle = isKeepStyle;
    }

    /**
     * Returns true if rich text is enabled on this text.
     * 
     * @return True if rich text is enabled.
     */
    protected boolean isRichTextEnabled() {
        return this.isRichTextEnabled;
    }

    // This checks the control's style ranges, not the annotation set, so any style range counts.
    public boolean hasAnnotations() {
        StyleRange[] styles = this.annotatedText.getStyleRanges();
        if (styles != null && styles.length > 0) {
            return true;
        }
        return false;
    }
}
