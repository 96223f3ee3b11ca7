/*
 * Annotates two exact words for tests: text equal to "drawn" gets a drawer that appends each
 * rectangle it is asked to draw to the shared drawn list, and text equal to "rich" gets an italic
 * range, while other text is declined. The enable and disable methods switch the provider through
 * the provider manager, then block until its enabled state flips, failing the test after five
 * seconds.
 */
package com.ibm.collaboration.realtime.annotate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A provider for the tests: a rich-text provider that annotates the word "rich" in italics, and
 * the word "drawn" with a drawer that records where it was asked to draw.
 */
public class WordProvider extends AnnotationProvider implements IRichTextProvider {
	public static final AbstractLifecycleManager MANAGER = new AbstractLifecycleManager(WordProvider.class) {
		@Override
		protected ILifecycleManaged constructInstance() {
			return new WordProvider();
		}
	};

	/**
	 * Static, so every instance appends to the same list, and nothing here clears it.
	 */
	public static final List<Rectangle> drawn = new CopyOnWriteArrayList<Rectangle>();

	public WordProvider() {
		super(null);
	}

	@Override
	public boolean isAnnotatable(IAnnotationProperties properties) {
		// This is a whole, case-sensitive match, and "drawn" is checked before "rich".
		if (properties.getAnnotatedText().equals("drawn")) {
			properties.registerAnnotationProvider(this, (item, gc, rectangle) -> drawn.add(rectangle), null);
			return true;
		}
		if (!properties.getAnnotatedText().equals("rich")) {
			return false;
		}
		properties.registerAnnotationProvider(this, new AnnotatedRange(0, 0, null, null, SWT.ITALIC), null);
		return true;
	}

	/** Registers this provider once and enables it. */
	static void enable() {
		AnnotationProviderManager providers = AnnotationProviderManager.getInstance();
		// Only the first call registers, and later calls just re-enable the existing registration.
		if (!providers.isRegisteredProvider(WordProvider.class)) {
			providers.addAnnotationProvider(WordProvider.class, MANAGER, true);
		} else {
			providers.enableAnnotationProvider(WordProvider.class);
		}
		// Polls every 50 ms on the UI thread, so a provider that never turns on fails the test
		// rather than hanging it.
		Ui.waitFor("the word provider", 5000, () -> providers.isEnabled(WordProvider.class));
	}

	static void disable() {
		AnnotationProviderManager providers = AnnotationProviderManager.getInstance();
		providers.disableAnnotationProvider(WordProvider.class);
		Ui.waitFor("the word provider disabled", 5000, () -> !providers.isEnabled(WordProvider.class));
	}

	@Override
	public String getToolTip(IAnnotationProperties properties) {
		return null;
	}

	@Override
	public boolean isChangeOnToken() {
		return false;
	}

	public void dispose() {
	}
}
