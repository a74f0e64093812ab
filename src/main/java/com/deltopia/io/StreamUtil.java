/*
 * Closes any AutoCloseable, skipping null and swallowing every exception that close throws.
 */
package com.deltopia.io;

public final class StreamUtil {
	public static void closeSilently(AutoCloseable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (Exception ex) {
			// ignored
		}
	}

	private StreamUtil() {
	}
}
