/*
 * Static workbench helpers. They find the active window, falling back to the first one, and list
 * the compare views and editors on that window's active page. They add a search field to the cool
 * bar once, and reach the action bar advisor through reflection. The search field is stored on the
 * window's shell under SEARCH_FIELD_ID only when the cool bar creates its control. getSearchField
 * therefore returns null until the field has been shown.
 */
package com.garmedor.ui;

import com.garmedor.product.application.internal.Msg;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.internal.WorkbenchWindow;

public final class UIUtil {
	public static final String COMPARE_VIEW_ID = "com.garmedor.ui.compareView";
	public static final String CHECK_FOR_UPDATES_IS_RUN_KEY = "checkForUpdatesIsRun";
	public static final String SEARCH_FIELD_ID = "com.garmedor.ui.searchField";

	/** @return the active window, else the first one, else null */
	public static IWorkbenchWindow getActiveWindow() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		// When no workbench window is active this falls back to the first window; the result is
		// null only when there are no windows.
		return window != null || windows.length == 0 ? window : windows[0];
	}

	public static Shell getActiveWindowShell() {
		// Needs at least one window, because getActiveWindow returns null otherwise.
		return getActiveWindow().getShell();
	}

	public static IWorkbenchPart getActivePart(IWorkbenchWindow window) {
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		return page == null ? null : page.getActivePart();
	}

	public static List<CompareView> getCompareViews(IWorkbenchWindow window) {
		List<CompareView> list = new ArrayList<>();
		// getView(false) does not restore views that were never created, so those are left out of
		// the list.
		if (window != null && window.getActivePage() != null) for (IViewReference ref : window.getActivePage().getViewReferences())
			if (ref.getView(false) instanceof CompareView) list.add((CompareView)ref.getView(false));
		return list;
	}

	public static List<CompareEditor> getCompareEditors(IWorkbenchWindow window) {
		return getEditors(window, CompareEditor.class);
	}

	public static List<ScriptEditor> getScriptEditors(IWorkbenchWindow window) {
		return getEditors(window, ScriptEditor.class);
	}

	private static <T> List<T> getEditors(IWorkbenchWindow window, Class<T> type) {
		List<T> list = new ArrayList<>();
		// getEditor(false) likewise skips editors that were not restored, and isInstance is false
		// for the null it returns then.
		if (window != null && window.getActivePage() != null) for (IEditorReference ref : window.getActivePage().getEditorReferences())
			if (type.isInstance(ref.getEditor(false))) list.add(type.cast(ref.getEditor(false)));
		return list;
	}

	public static void enableDialogHelp() {
		TrayDialog.setDialogHelpAvailable(true);
	}

	public static void showOutOfMemoryError() {
		// asyncExec opens the dialog on the UI thread, whichever thread calls this.
		PlatformUI.getWorkbench().getDisplay().asyncExec(
				() -> MessageDialog.openError(getActiveWindowShell(), "GarmeDor", Msg.ExceptionHandler_generalError));
	}

	/** Adds the search field to the window's tool bar once; @return the tool bar holding it */
	public static IToolBarManager getSearchToolBarManager(IWorkbenchWindow window) {
		// getCoolBarManager2 exists only on the internal WorkbenchWindow class, so any other
		// IWorkbenchWindow implementation makes this cast throw.
		ICoolBarManager coolBar = ((WorkbenchWindow)window).getCoolBarManager2();
		// The lookup by ID makes repeat calls return the existing tool bar instead of adding a
		// second field.
		if (coolBar.find(SEARCH_FIELD_ID) instanceof ToolBarContributionItem)
			return ((ToolBarContributionItem)coolBar.find(SEARCH_FIELD_ID)).getToolBarManager();
		ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
		toolBar.add(new ControlContribution(SEARCH_FIELD_ID) {
			@Override
			protected Control createControl(Composite parent) {
				Text text = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH);
				text.setMessage("Find");
				// Storing the widget on the shell is how getSearchField finds it later.
				window.getShell().setData(SEARCH_FIELD_ID, text);
				return text;
			}

			@Override
			protected int computeWidth(Control control) {
				// Fixed width of the field, in pixels.
				return 180;
			}
		});
		coolBar.add(new ToolBarContributionItem(toolBar, SEARCH_FIELD_ID));
		// Forcing the update makes the cool bar create the field's control now, which stores it on
		// the shell.
		coolBar.update(true);
		return toolBar;
	}

	/** @return the window's search field, or null before it is shown */
	public static Text getSearchField(IWorkbenchWindow window) {
		// Null until createControl has run for this window's shell.
		return (Text)window.getShell().getData(SEARCH_FIELD_ID);
	}

	/** @return the action bar advisor of the active window (WorkbenchWindow keeps it private on 4.x) */
	public static ActionBarAdvisor actionAdvisor() {
		IWorkbenchWindow window = getActiveWindow();
		try {
			java.lang.reflect.Method get = WorkbenchWindow.class.getDeclaredMethod("getActionBarAdvisor");
			get.setAccessible(true);
			// The window is tested for null only after the lookup, so a missing method throws even
			// when there is no window.
			return window == null ? null : (ActionBarAdvisor)get.invoke(window);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private UIUtil() {
	}
}
