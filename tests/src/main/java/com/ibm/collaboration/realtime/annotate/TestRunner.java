package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.chat.ChatWorkbenchAdvisor;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs the tests inside the workbench that the host stand-in starts: once it is up, JUnit runs on
 * a daemon thread, then the workbench closes. The last line says how many passed and failed.
 */
public class TestRunner implements IApplication {
	private static final Class<?>[] TESTS = { ProviderLoadingTest.class, ProviderManagementTest.class,
			LinkifyTest.class, HoverTest.class, LinkMenuTest.class, ReadOnlyTest.class, InsertLinkDialogTest.class,
			HtmlTest.class, FormatTest.class, AnnotationManagerTest.class, PopupTest.class, StartTest.class };
	private Result result;

	public Object start(IApplicationContext context) {
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(600000);
			} catch (InterruptedException e) {
			}
			System.out.println("Time-out: the tests did not finish");
			Runtime.getRuntime().halt(3);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new ChatWorkbenchAdvisor() {
			@Override
			public void postStartup() {
				super.postStartup();
				Thread tests = new Thread(() -> {
					// The tests start once the host's signals have loaded the contributed providers.
					long end = System.currentTimeMillis() + 20000;
					while (!AnnotationProviderManager.getInstance().isEnabled(HTMLAnnotationProvider.class)
							&& System.currentTimeMillis() < end) {
						Ui.sleep(100);
					}
					JUnitCore junit = new JUnitCore();
					junit.addListener(new TextListener(System.out));
					result = junit.run(TESTS);
					display.asyncExec(() -> PlatformUI.getWorkbench().close());
				});
				tests.setDaemon(true);
				tests.start();
			}
		});
		display.dispose();
		int failed = result == null ? 1 : result.getFailureCount();
		int passed = result == null ? 0 : result.getRunCount() - failed;
		System.out.println(passed + " passed, " + failed + " failed");
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	public void stop() {
	}
}
