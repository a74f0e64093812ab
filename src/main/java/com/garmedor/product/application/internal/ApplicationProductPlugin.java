package com.garmedor.product.application.internal;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin, welches <i>com.garmedor.product.application</i> liefert.
 *
 */
public class ApplicationProductPlugin extends AbstractUIPlugin {

    private static ApplicationProductPlugin plugin;

    /**
     * Die Referenz auf die Plugin-Instanz.
     *
     * @return
     */
    public static ApplicationProductPlugin getDefault() {
        return plugin;
    }

    /**
     * Liefert den Deskriptor eines Bildes aus <i>com.garmedor.product.application</i>.
     *
     * @param path
     * @return
     */
    public static ImageDescriptor getImageDescriptor(final String path) {
        return imageDescriptorFromPlugin(getPluginId(), path);
    }

    /**
     * Liefert die Bundle-Id des Plugins.
     * @return
     */
    public static String getPluginId() {
        return getDefault().getId();
    }

    public ApplicationProductPlugin() {
        super();
        plugin = this;
    }

    public String getId() {
        return getBundle().getSymbolicName();
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        super.stop(context);
        plugin = null;
    }
}
