/*
 * Checks EclipsePlugin as its bundle's activator. Stopping the bundle clears the default instance
 * and starting it again sets a new one. Loading extensions is skipped while the delay preference
 * is -1, and getPluginFilePath points at the bundle's folder.
 */
package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class StartTest {
	@Test
	public void pluginIsTheActivatorOfItsBundleAndLoadsExtensionsUnlessTurnedOff() throws Exception {
		EclipsePlugin plugin = EclipsePlugin.getDefault();
		assertNotNull(plugin);
		Bundle bundle = plugin.getBundle();
		assertEquals(EclipsePlugin.PLUGIN_ID, bundle.getSymbolicName());
		assertEquals(Bundle.ACTIVE, bundle.getState());
		bundle.stop();
		assertNull(EclipsePlugin.getDefault());
		bundle.start();
		assertNotNull(EclipsePlugin.getDefault());

		// The plug-in started anew has not read its extensions yet.
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(EclipsePlugin.PLUGIN_ID);
		// A delay of -1 turns loading off. The preference is removed right after the first call,
		// so the second call loads and logs the html extension as the next message.
		preferences.putLong(EclipsePlugin.PREF_LOAD_ANNOTATION_PROVIDERS_DELAY, -1);
		try (Ui.Log log = new Ui.Log(EclipsePlugin.class.getName())) {
			EclipsePlugin.getDefault().loadExtensions();
			preferences.remove(EclipsePlugin.PREF_LOAD_ANNOTATION_PROVIDERS_DELAY);
			assertEquals(Arrays.asList("Loading of annotation providers is turned off"), log.messages);
			EclipsePlugin.getDefault().loadExtensions();
			assertEquals("Found annotation provider extension html", log.messages.get(1));
		}
	}

	@Test
	public void pluginFilePathIsTheFolderOfTheBundle() {
		String path = EclipsePlugin.getDefault().getPluginFilePath();
		// The folder must hold plugin.xml and the compiled classes under their package path, so
		// the bundle is expected to be an unpacked directory.
		assertTrue(path, new File(path, "plugin.xml").isFile());
		assertTrue(new File(path, "com/ibm/collaboration/realtime/annotate/EclipsePlugin.class").isFile());
	}
}
