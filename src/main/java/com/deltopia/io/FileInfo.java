/*
 * Wraps a File in one final public field that the constructor sets.
 */
package com.deltopia.io;

import java.io.File;

/** One dropped file. */
public class FileInfo {
	public final File file;

	public FileInfo(File file) {
		this.file = file;
	}
}
