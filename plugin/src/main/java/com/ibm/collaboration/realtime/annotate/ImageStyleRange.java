/*
 * Annotated range carrying an inline image. It holds the loaded Image and its source file,
 * alternative and plain texts, a GIF animation runnable, and a frame index starting at -1.
 */
package com.ibm.collaboration.realtime.annotate;

import com.ibm.collaboration.realtime.ui.util.GifAnimatingRunnable;

import org.eclipse.swt.graphics.Image;

public class ImageStyleRange extends AnnotatedRange
{
	public String uid;
	public Image image;
	public String originalFile;
	public int frame = -1;
	public String alt;
	public GifAnimatingRunnable runnable = new GifAnimatingRunnable();
	public boolean isAnnotatable = true;
	public String paletteFile;
	public String text;
}
