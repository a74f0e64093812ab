/*
 * Preference page in GRID layout that edits the shared preference store from PrefUtil. Each field
 * editor is bound to a PrefKey constant's name as its property key. The page loads the values when
 * it is shown and writes them back to the store when it is applied.
 */
package com.garmedor.ui;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** The preference page with every PrefKey but URL_LICENSE. */
public class PrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	public static final String ID = "com.garmedor.ui.prefPage";

	public PrefPage() {
		super(GRID);
		// Set in the constructor, before createFieldEditors runs, so every field editor is bound
		// to this store.
		setPreferenceStore(PrefUtil.getPrefStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// Keys are the enum constant names, the same form DiffView matches in its property
		// listener.
		addField(new BooleanFieldEditor(PrefKey.C_LAUNCH_MRU.name(), "&Reopen the comparisons open at the last exit", getFieldEditorParent()));
		addField(new BooleanFieldEditor(PrefKey.C_CHECK_FOR_UPDATES.name(), "&Check for updates at start", getFieldEditorParent()));
		// A change here fires a store event, and DiffView then compares again any comparison that
		// has no white space setting of its own.
		addField(new BooleanFieldEditor(PrefKey.C_IGNORE_WHITE_SPACE.name(), "&Ignore white space", getFieldEditorParent()));
		addField(new StringFieldEditor(PrefKey.URL_HELP.name(), "Online help:", getFieldEditorParent()));
		addField(new StringFieldEditor(PrefKey.URL_PURCHASE.name(), "Purchase:", getFieldEditorParent()));
		addField(new StringFieldEditor(PrefKey.URL_PRODUCT.name(), "Product site:", getFieldEditorParent()));
		addField(new StringFieldEditor(PrefKey.URL_MAKER.name(), "Maker site:", getFieldEditorParent()));
		addField(new StringFieldEditor(PrefKey.URL_FEEDBACK.name(), "Feedback:", getFieldEditorParent()));
		addField(new StringFieldEditor(PrefKey.URL_UPDATE.name(), "Update check:", getFieldEditorParent()));
	}
}
