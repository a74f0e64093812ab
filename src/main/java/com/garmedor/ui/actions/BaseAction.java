package com.garmedor.ui.actions;

import com.garmedor.product.application.internal.Msg;
import com.garmedor.ui.UIUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.ResourceAction;

/** An action whose label, tooltip and image come from a bundle under a prefix. */
public abstract class BaseAction extends ResourceAction implements IUpdate {
	private final IWorkbenchWindow window;
	private boolean needsComparison;

	protected BaseAction(ResourceBundle bundle, String prefix, String id, IWorkbenchWindow window, int style) {
		super(bundle, prefix, style);
		setId(id);
		this.window = window;
	}

	/** Reads the constructed key bundle under the prefix id + "." */
	protected BaseAction(String id, IWorkbenchWindow window) {
		this(Msg.constructedKeyBundle(), id + ".", id, window, AS_PUSH_BUTTON);
	}

	/** @return the window given, else the active one */
	protected IWorkbenchWindow window() {
		return window != null ? window : UIUtil.getActiveWindow();
	}

	protected Shell shell() {
		return window().getShell();
	}

	protected void showError(String message) {
		MessageDialog.openError(shell(), "GarmeDor", message);
	}

	/** Enabled only while a comparison is active. */
	protected void needsComparison() {
		needsComparison = true;
		ActionMaker.track(this);
	}

	@Override
	public void update() {
		if (needsComparison) setEnabled(ActionMaker.comparison(window()) != null);
	}
}
