package com.garmedor;

import com.garmedor.script.Role;
import com.deltopia.StringUtil;
import com.deltopia.io.FileType;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** One input of a comparison: its path, file type, title and error. */
public class UriInfo {
	private static final Role[] ORDER = { Role.ONE, Role.TWO, Role.REF };

	/**
	 * @return the paths by role, given in the order ONE, TWO, REF; a missing path has an error, and
	 * every entry has one when files are mixed with folders
	 */
	public static Map<Role, UriInfo> processCmdLineArgs(List<String> args) {
		Map<Role, UriInfo> map = new EnumMap<>(Role.class);
		for (String arg : args)
			if (map.size() < ORDER.length) map.put(ORDER[map.size()], new UriInfo(arg));
		boolean mixed = map.values().stream().filter(u -> !u.hasError()).map(u -> u.fileType).distinct().count() > 1;
		for (UriInfo info : map.values())
			if (mixed && info.error == null) info.error = "Files cannot be compared with folders";
		return map;
	}

	public final String path;
	public final FileType fileType;
	public String title;
	public String error;

	public UriInfo(String path) {
		this(path, new File(path).isDirectory() ? FileType.FOLDER : FileType.FILE);
	}

	public UriInfo(String path, FileType fileType) {
		this.path = StringUtil.makeSafe(path);
		this.fileType = fileType;
		recheck();
	}

	/** Looks for the path again: sets or clears its not-found error; @return hasError() */
	public boolean recheck() {
		if (error == null || error.startsWith("Not found")) error = isEmpty() || isRemote() || new File(path).exists() ? null : "Not found: " + path;
		return hasError();
	}

	public boolean isEmpty() {
		return path.isEmpty();
	}

	public boolean isRemote() {
		return path.matches("^https?://.*");
	}

	public boolean hasError() {
		return error != null;
	}

	/** @return the title given, else the file name */
	public String title() {
		return title != null ? title : isRemote() ? path : new File(path).getName();
	}

	@Override
	public String toString() {
		return path;
	}
}
