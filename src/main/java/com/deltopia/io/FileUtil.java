package com.deltopia.io;

import com.deltopia.StringUtil;

import java.io.File;

public final class FileUtil {
	/** @return path resolved against pwd; unchanged when pwd is empty or path is absolute */
	public static String resolvePath(String path, String pwd) {
		if (StringUtil.isEmpty(pwd) || new File(path).isAbsolute()) return path;
		return new File(pwd, path).getPath();
	}

	private FileUtil() {
	}
}
