/*
 * Exercises AnnotationProviderManager and the lifecycle managers behind it. recreate, also used by
 * LinkifyTest, disables and then re-enables a provider so that it is constructed anew. The tests
 * check that turning every provider off stops annotating and that turning them back on annotates
 * the existing text again. They also check that an added rich-text provider styles text only where
 * rich text is on, and that an AbstractLifecycleManager holds at most one instance and reports a
 * failed construction.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class ProviderManagementTest {
	private static final AnnotationProviderManager providers = AnnotationProviderManager.getInstance();

	/** Disables and enables a provider again, so that it is constructed anew, and waits for the rescan. */
	static void recreate(Class<?> provider) {
		providers.disableAnnotationProvider(provider);
		// Each state is polled for up to 5 s rather than read once, because the change need not
		// take effect at once.
		Ui.waitFor("disabled", 5000, () -> !providers.isEnabled(provider));
		providers.enableAnnotationProvider(provider);
		Ui.waitFor("enabled", 5000, () -> providers.isEnabled(provider));
		// The extra 1.5 s leaves time for the rescan of the existing text that follows enabling.
		Ui.sleep(1500);
	}

	@Test
	public void linkifyIsBuiltInAndDisablingEveryProviderStopsAnnotating() {
		StyledText input = Ui.chat().input;
		assertTrue(providers.isRegisteredProvider(LinkifyAnnotationProvider.class));
		assertTrue(providers.isEnabled(LinkifyAnnotationProvider.class));
		// String is neither registered nor enabled, so an unknown class gives false rather than an
		// error.
		assertFalse(providers.isRegisteredProvider(String.class));
		assertFalse(providers.isEnabled(String.class));
		Ui.run(() -> {
			input.setText("");
			Ui.type(input, "see http://a.example ");
		});
		// Enabling a provider that is already enabled is accepted and must not disturb the steps
		// that follow.
		providers.enableAnnotationProvider(LinkifyAnnotationProvider.class);
		Ui.sleep(500);
		providers.disableAnnotationProvider(HTMLAnnotationProvider.class);
		providers.disableAnnotationProvider(LinkifyAnnotationProvider.class);
		Ui.waitFor("no provider enabled", 5000, () -> !providers.hasProvidersEnabled());
		Ui.sleep(1500);
		Ui.run(() -> {
			assertNull(AnnotationManager.getAnnotationManager(input).getAnnotationAtOffset(6));
			Ui.type(input, "http://b.example ");
			assertNull(Ui.linkAt(input, 25));
		});
		providers.enableAnnotationProvider(LinkifyAnnotationProvider.class);
		providers.enableAnnotationProvider(HTMLAnnotationProvider.class);
		// Re-annotation of the earlier text happens after enabling, so it is polled for rather
		// than checked at once.
		Ui.waitFor("the existing text annotated again", 5000, () -> Ui.linkAt(input, 25) != null);
		Ui.run(() -> assertEquals("http://a.example", Ui.linkAt(input, 6).link));
		assertTrue(providers.hasProvidersEnabled());
	}

	@Test
	public void anAddedProviderIsEnabledAndPolledAndARichTextOneOnlyWhereRichTextIsOn() {
		// WordProvider is enabled only for this test and disabled in finally, so other tests do
		// not see its styles.
		WordProvider.enable();
		try {
			StyledText input = Ui.chat().input;
			Ui.run(() -> {
				input.setText("");
				Ui.type(input, "a rich text ");
				assertEquals(SWT.ITALIC, input.getStyleRangeAtOffset(3).fontStyle);
				assertSame(WordProvider.MANAGER.getManagedInstance(),
						AnnotationManager.getAnnotationManager(input).getAnnotationAtOffset(3).getAnnotationProvider());
				Shell shell = new Shell();
				// A StyledText made here gets an annotation manager. The assertions show that rich
				// text is off in it: the italic is missing there while the link beside it still
				// becomes an annotation.
				StyledText plain = new StyledText(shell, SWT.MULTI);
				AnnotationManager.getAnnotationManager(plain);
				Ui.type(plain, "a rich text http://a.example ");
				assertNull(plain.getStyleRangeAtOffset(3));
				assertNotNull("a link beside it stays an annotation",
						AnnotationManager.getAnnotationManager(plain).getAnnotationAtOffset(15));
				AnnotationManager.getAnnotationManager(plain).insertAnnotation(WordProvider.class, "rich", new AnnotatedRange());
				assertEquals("a rich text http://a.example rich ", plain.getText());
				assertNull(AnnotationManager.getAnnotationManager(plain).getAnnotationAtOffset(30));
				shell.dispose();
			});
		} finally {
			WordProvider.disable();
		}
	}

	@Test
	public void aLifecycleManagerHoldsOneInstanceAtATime() {
		AbstractLifecycleManager manager = new AbstractLifecycleManager(WordProvider.class) {
			@Override
			protected ILifecycleManaged constructInstance() {
				return new WordProvider();
			}
		};
		manager.generateInstance();
		ILifecycleManaged first = manager.getManagedInstance();
		try {
			// A second generateInstance while one instance is held must throw and leave the first
			// instance in place.
			manager.generateInstance();
			fail("a second instance");
		} catch (RuntimeException expected) {
		}
		assertSame(first, manager.getManagedInstance());
		// After releaseInstance the manager reports it is not constructed, and the next
		// generateInstance builds a new object.
		manager.releaseInstance();
		assertFalse(manager.isConstrcuted());
		manager.generateInstance();
		assertNotNull(manager.getManagedInstance());
		assertTrue(manager.getManagedInstance() != first);

		AbstractLifecycleManager failing = new AbstractLifecycleManager(WordProvider.class) {
			@Override
			protected ILifecycleManaged constructInstance() {
				throw new IllegalStateException("no provider");
			}
		};
		try {
			// An exception from constructInstance is turned into a RuntimeException with the
			// message "Could not create provider", and the manager stays unconstructed.
			failing.generateInstance();
			fail("no instance was made");
		} catch (RuntimeException expected) {
			assertEquals("Could not create provider", expected.getMessage());
		}
		assertFalse(failing.isConstrcuted());
	}
}
