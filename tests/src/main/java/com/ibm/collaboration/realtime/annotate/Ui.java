package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.fail;

import com.ibm.collaboration.realtime.chat.ChatView;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Test helpers: run on the UI thread, wait for a condition, and reach the host's chat window.
 */
public class Ui {
	public static <T> T call(Callable<T> callable) {
		AtomicReference<T> value = new AtomicReference<T>();
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Display.getDefault().syncExec(() -> {
			try {
				value.set(callable.call());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		if (error.get() instanceof Error) {
			throw (Error) error.get();
		} else if (error.get() != null) {
			throw new RuntimeException(error.get());
		}
		return value.get();
	}

	public static void run(Runnable runnable) {
		call(() -> {
			runnable.run();
			return null;
		});
	}

	/** Waits up to the time-out for the condition, letting the UI thread work meanwhile. */
	public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!call(condition)) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static ChatView chat() {
		return call(() -> (ChatView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(ChatView.ID));
	}
}
