package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class StartTest {
	@Test
	public void pluginIsTheActivatorOfItsBundle() throws Exception {
		EclipsePlugin plugin = EclipsePlugin.getDefault();
		assertNotNull(plugin);
		Bundle bundle = plugin.getBundle();
		assertEquals(EclipsePlugin.PLUGIN_ID, bundle.getSymbolicName());
		assertEquals(Bundle.ACTIVE, bundle.getState());
		bundle.stop();
		assertNull(EclipsePlugin.getDefault());
		bundle.start();
		assertNotNull(EclipsePlugin.getDefault());
	}
}
