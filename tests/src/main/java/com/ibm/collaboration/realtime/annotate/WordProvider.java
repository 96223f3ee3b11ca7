package com.ibm.collaboration.realtime.annotate;

import org.eclipse.swt.SWT;

/**
 * A provider for the tests: it annotates the word "rich" in italics, as a rich-text provider.
 */
public class WordProvider extends AnnotationProvider implements IRichTextProvider {
	public static final AbstractLifecycleManager MANAGER = new AbstractLifecycleManager(WordProvider.class) {
		@Override
		protected ILifecycleManaged constructInstance() {
			return new WordProvider();
		}
	};

	public WordProvider() {
		super(null);
	}

	@Override
	public boolean isAnnotatable(IAnnotationProperties properties) {
		if (!properties.getAnnotatedText().equals("rich")) {
			return false;
		}
		properties.registerAnnotationProvider(this, new AnnotatedRange(0, 0, null, null, SWT.ITALIC), null);
		return true;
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
