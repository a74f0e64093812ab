/*
 * The two input kinds; DocBoss filters its history and ScriptDoc picks its result line by them.
 */
package com.deltopia.io;

public enum FileType {
	FILE, FOLDER
}
