package com.ibm.collaboration.realtime.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.FrameworkUtil;

/**
 * Stand-in for the host client's image cache: each image shipped in this bundle is loaded once.
 */
public class ImageCache {
	private static final Map<String, Image> images = new HashMap<String, Image>();

	public static synchronized Image getImage(String path) {
		Image image = images.get(path);
		if (image == null || image.isDisposed()) {
			image = ImageDescriptor.createFromURL(FrameworkUtil.getBundle(ImageCache.class).getEntry(path)).createImage();
			images.put(path, image);
		}
		return image;
	}
}
