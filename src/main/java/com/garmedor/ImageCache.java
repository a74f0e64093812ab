package com.garmedor;

import com.garmedor.product.application.internal.ApplicationProductPlugin;

import org.eclipse.jface.resource.ImageDescriptor;

public final class ImageCache {
	/** @return the icon at path in the bundle, a blank placeholder when there is none */
	public static ImageDescriptor getImageDescriptor(String path) {
		ImageDescriptor descriptor = ApplicationProductPlugin.getDefault().getImageRegistry().getDescriptor(path);
		if (descriptor == null) {
			descriptor = ApplicationProductPlugin.getImageDescriptor(path);
			if (descriptor == null) descriptor = ImageDescriptor.getMissingImageDescriptor();
			ApplicationProductPlugin.getDefault().getImageRegistry().put(path, descriptor);
		}
		return descriptor;
	}

	private ImageCache() {
	}
}
