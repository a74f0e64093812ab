package com.deltopia.interfaces;

/** A view of a model whose name titles the window. */
public interface IMvcView {
	interface Model {
		String getName();
	}

	Model model();
}
