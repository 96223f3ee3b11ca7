package com.ibm.collaboration.realtime.ui.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.internal.image.FileFormat;

/**
 * Stand-in for the host client's GIF frame task: on each run it paints the image's next frame at
 * its place in the StyledText, on the UI thread, while visible and while the widget lives.
 */
public class GifAnimatingRunnable extends TimerTask {
	public boolean isVisible;
	private ImageData[] frames = new ImageData[0];
	private StyledText text;
	private int x, y;
	private int frame;

	public void setup(String file, StyledText text, int x, int y) {
		this.text = text;
		this.x = x;
		this.y = y;
		// SWT's own decoder: on GTK, ImageLoader takes an animated GIF through GdkPixbuf, which
		// drops the first frame of a looping one.
		try (InputStream stream = new FileInputStream(file)) {
			frames = FileFormat.load(stream, new ImageLoader());
		} catch (IOException | RuntimeException e) {
			frames = new ImageData[0];
		}
	}

	int getFrameCount() {
		return frames.length;
	}

	int getDelay() {
		return frames[0].delayTime > 0 ? frames[0].delayTime * 10 : 100;
	}

	@Override
	public void run() {
		if (!isVisible || text.isDisposed()) {
			return;
		}
		text.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (text.isDisposed()) {
					cancel();
					return;
				}
				frame = (frame + 1) % frames.length;
				final ImageData data = frames[frame];
				// Drawn in the next paint of its area, over what the text paints there.
				text.addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent event) {
						text.removePaintListener(this);
						Image image = new Image(event.display, data);
						event.gc.drawImage(image, x + data.x, y + data.y);
						image.dispose();
					}
				});
				text.redraw(x + data.x, y + data.y, data.width, data.height, false);
			}
		});
	}
}
