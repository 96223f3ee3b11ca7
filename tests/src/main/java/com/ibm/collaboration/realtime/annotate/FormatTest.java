/*
 * Checks that FormatAnnotationProvider styles typed words as its static setters say: bold alone by
 * default, then bold with italic, underline and colours once they are set. The provider is added
 * to the shared AnnotationProviderManager singleton and the setters change static state, so the
 * finally block puts every setting back and disables the provider before the next test runs.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class FormatTest {
	@Test
	public void formatProviderStylesWordsAsItsSettersSay() {
		AnnotationProviderManager providers = AnnotationProviderManager.getInstance();
		providers.addAnnotationProvider(FormatAnnotationProvider.class, FormatAnnotationProvider.getLifecycleManager(), true);
		// The test waits for isEnabled to turn true instead of expecting it right after the add.
		Ui.waitFor("the format provider", 5000, () -> providers.isEnabled(FormatAnnotationProvider.class));
		try {
			Ui.run(() -> {
				Shell shell = new Shell();
				StyledText text = new StyledText(shell, SWT.MULTI);
				AnnotationManager.getAnnotationManager(text);
				Ui.type(text, "plain ");
				// Offset 1 lies inside "plain"; with no setter called yet, the expected style is
				// bold without underline.
				StyleRange bold = text.getStyleRangeAtOffset(1);
				assertEquals(SWT.BOLD, bold.fontStyle);
				assertFalse(bold.underline);

				Color red = text.getDisplay().getSystemColor(SWT.COLOR_RED);
				Color yellow = text.getDisplay().getSystemColor(SWT.COLOR_YELLOW);
				FormatAnnotationProvider.setItalic(true);
				FormatAnnotationProvider.setUnderline(true);
				FormatAnnotationProvider.setForeground(red);
				FormatAnnotationProvider.setBackground(yellow);
				Ui.type(text, "fancy ");
				// "fancy" spans offsets 6 to 10 after "plain ", so offset 7 is inside it; bold is
				// expected to stay alongside italic.
				StyleRange fancy = text.getStyleRangeAtOffset(7);
				assertEquals(SWT.BOLD | SWT.ITALIC, fancy.fontStyle);
				assertTrue(fancy.underline);
				assertEquals(red, fancy.foreground);
				assertEquals(yellow, fancy.background);
				shell.dispose();
			});
		} finally {
			// Resets every static setting so that later tests see the default style again.
			FormatAnnotationProvider.setItalic(false);
			FormatAnnotationProvider.setUnderline(false);
			FormatAnnotationProvider.setForeground(null);
			FormatAnnotationProvider.setBackground(null);
			providers.disableAnnotationProvider(FormatAnnotationProvider.class);
			Ui.waitFor("the format provider disabled", 5000, () -> !providers.isEnabled(FormatAnnotationProvider.class));
			Ui.sleep(1500);
		}
	}
}
