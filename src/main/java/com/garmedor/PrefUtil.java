/*
 * Creates one instance-scoped preference store for the plugin on first use and gives it every
 * PrefKey's default; later calls return the same store.
 */
package com.garmedor;

import com.garmedor.product.application.internal.ApplicationProductPlugin;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public final class PrefUtil {
	private static ScopedPreferenceStore store;

	/** @return the bundle's preference store, with every PrefKey's default */
	public static synchronized IPreferenceStore getPrefStore() {
		// The method is synchronized, so two threads cannot both build the store and set its
		// defaults.
		if (store == null) {
			store = new ScopedPreferenceStore(InstanceScope.INSTANCE, ApplicationProductPlugin.getPluginId());
			for (PrefKey key : PrefKey.values())
				store.setDefault(key.name(), key.defaultValue);
		}
		return store;
	}

	private PrefUtil() {
	}
}
