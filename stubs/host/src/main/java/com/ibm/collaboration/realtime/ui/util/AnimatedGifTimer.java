package com.ibm.collaboration.realtime.ui.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.eclipse.swt.custom.StyledText;

/**
 * Stand-in for the host client's GIF animation timer: one timer per StyledText that runs the
 * frame tasks of the animated images shown in it.
 */
public class AnimatedGifTimer {
	private static final Map<StyledText, AnimatedGifTimer> timers = new HashMap<StyledText, AnimatedGifTimer>();
	private final Timer timer = new Timer("AnimatedGifTimer", true); //$NON-NLS-1$

	public static synchronized AnimatedGifTimer getInstance(StyledText text) {
		AnimatedGifTimer gifTimer = timers.get(text);
		if (gifTimer == null) {
			gifTimer = new AnimatedGifTimer();
			timers.put(text, gifTimer);
		}
		return gifTimer;
	}

	/**
	 * Schedules the task of an image with more than one frame, at the delay of its first frame.
	 * Like java.util.Timer it throws IllegalStateException for a task already scheduled or
	 * cancelled.
	 * 
	 * @return false for an image of one frame, which is not scheduled
	 */
	public boolean addGif(GifAnimatingRunnable runnable) {
		if (runnable.getFrameCount() < 2) {
			return false;
		}
		timer.schedule(runnable, runnable.getDelay(), runnable.getDelay());
		return true;
	}

	public static synchronized void cancelTask(StyledText text, GifAnimatingRunnable runnable) {
		runnable.cancel();
		AnimatedGifTimer gifTimer = timers.get(text);
		if (gifTimer != null) {
			gifTimer.timer.purge();
		}
	}

	public static synchronized void remove(StyledText text) {
		AnimatedGifTimer gifTimer = timers.remove(text);
		if (gifTimer != null) {
			gifTimer.timer.cancel();
		}
	}
}
