package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProviderLoadingTest {
	@Test
	public void hostSignalsLoadTheContributedHtmlProvider() {
		// The login signal loads the extensions 5 s later, then they are enabled after the 3 s delay.
		Ui.waitFor("the HTML provider", 20000,
				() -> AnnotationProviderManager.getInstance().isEnabled(HTMLAnnotationProvider.class));
		assertTrue(AnnotationProviderManager.getInstance().isRegisteredProvider(HTMLAnnotationProvider.class));
	}
}
