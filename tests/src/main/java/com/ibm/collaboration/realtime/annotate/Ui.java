package com.ibm.collaboration.realtime.annotate;

import static org.junit.Assert.fail;

import com.ibm.collaboration.realtime.chat.ChatView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;

/**
 * Test helpers: run on the UI thread, wait for a condition, type, find links, read the log, and
 * reach the host's chat window.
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

	/** Types the characters into the text as key presses at its caret. */
	public static void type(StyledText text, String characters) {
		for (char c : characters.toCharArray()) {
			Event event = new Event();
			event.character = c;
			event.keyCode = c;
			text.notifyListeners(SWT.KeyDown, event);
		}
	}

	/** The whole link styled over the offset, or null. */
	public static LinkRange linkAt(StyledText text, int offset) {
		for (StyleRange range : text.getStyleRanges()) {
			if (range instanceof LinkRange && range.start <= offset && offset < range.start + range.length) {
				return (LinkRange) range;
			}
		}
		return null;
	}

	/** A mouse event at the middle of the character at the offset, in the text's coordinates. */
	public static Event at(StyledText text, int offset) {
		Point point = text.getLocationAtOffset(offset);
		Event event = new Event();
		event.x = point.x + 2;
		event.y = point.y + text.getLineHeight() / 2;
		return event;
	}

	/** Collects the messages logged to a logger while it is open. */
	public static class Log extends Handler implements AutoCloseable {
		public final List<String> messages = new CopyOnWriteArrayList<String>();
		private final Logger logger;
		private final Level level;

		public Log(String name) {
			logger = Logger.getLogger(name);
			level = logger.getLevel();
			logger.setLevel(Level.ALL);
			logger.addHandler(this);
		}

		@Override
		public void publish(LogRecord record) {
			messages.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			logger.removeHandler(this);
			logger.setLevel(level);
		}
	}

	public static ChatView chat() {
		return call(() -> (ChatView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(ChatView.ID));
	}
}
