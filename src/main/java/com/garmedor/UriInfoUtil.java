/*
 * Logs the inputs of a comparison, one line per role with its error, and applies titles given by
 * role number to them.
 */
package com.garmedor;

import com.garmedor.script.Role;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UriInfoUtil {
	private static final Logger LOG = LoggerFactory.getLogger(UriInfoUtil.class);

	public static void log(Map<Role, UriInfo> uris) {
		uris.forEach((role, info) -> LOG.info(role + ": " + info + (info.hasError() ? " (" + info.error + ")" : "")));
	}

	/** @param titles the titles by Role.toInt(); null entries leave a title unchanged */
	public static void addTitles(Map<Role, UriInfo> uris, String[] titles) {
		uris.forEach((role, info) -> {
			// titles needs an entry at each index that a present role maps to, up to index 2.
			if (titles[role.toInt()] != null) info.title = titles[role.toInt()];
		});
	}

	private UriInfoUtil() {
	}
}
