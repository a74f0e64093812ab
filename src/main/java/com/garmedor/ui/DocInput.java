/*
 * Wraps a comparison or script object as the input of an editor. Equality and the hash go by the
 * identity of the wrapped object, so two inputs match only when they hold the very same document.
 * The name comes from the supplier on every call, so it follows later renames.
 */
package com.garmedor.ui;

import java.util.function.Supplier;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/** The editor input of a comparison or a script; equal only for the same one. */
public class DocInput implements IEditorInput {
	public final Object doc;
	private final Supplier<String> name;

	public DocInput(Object doc, Supplier<String> name) {
		this.doc = doc;
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		// Reference comparison, not equals, so documents with equal content still count as
		// different inputs.
		return o instanceof DocInput && ((DocInput)o).doc == doc;
	}

	@Override
	public int hashCode() {
		// The identity hash agrees with the == test in equals.
		return System.identityHashCode(doc);
	}

	@Override
	public boolean exists() {
		// Returning false keeps the input out of the workbench's list of recently opened inputs.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return name.get();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
