package com.garmedor.interfaces;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.deltopia.io.FileType;

/** A comparison of files or folders. */
public interface IDiffDoc {
	/** @return the name the history keeps it by, also the word that reopens it on the command line */
	String getName();

	FileType fileType();

	/** @return the input of a role, or null */
	UriInfo uri(Role role);

	/** @return where Save writes the merge result (the ONE pane), or null */
	UriInfo merged();
}
