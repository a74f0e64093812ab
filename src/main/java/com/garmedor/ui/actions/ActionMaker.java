package com.garmedor.ui.actions;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.ScriptEditor;
import com.garmedor.ui.UIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The actions of the menus and tool bar by id. The workbench's own (undo ... save all, help) keep
 * its ids so the parts' handlers serve them; the others run their operation on the active
 * comparison. An id ending in TB (tool bar on Cocoa) or MB runs the operation of the id without it.
 */
public enum ActionMaker {
	UNDO(ActionFactory.UNDO), REDO(ActionFactory.REDO), CUT(ActionFactory.CUT), COPY(ActionFactory.COPY),
	PASTE(ActionFactory.PASTE), DELETE(ActionFactory.DELETE), SAVE(ActionFactory.SAVE), SAVE_AS(ActionFactory.SAVE_AS),
	SAVE_ALL(ActionFactory.SAVE_ALL), HELP_SEARCH(ActionFactory.HELP_SEARCH), HELP_CONTENTS(ActionFactory.HELP_CONTENTS),
	PRINT("print"), ABOUT("about"), OPEN("open"), OPEN_MB("openMB"), OPEN_REMOTE("openRemote"),
	OPEN_REMOTE_MB("openRemoteMB"), SAVE_AS_REMOTE("saveAsRemote"), SWAP_MENU_0("swapMenu0"), SWAP_MENU_1("swapMenu1"),
	NEXT_DIFF("nextDelta"), PREVIOUS_DIFF("previousDelta"), NEXT_CONFLICT("nextConflict"),
	PREVIOUS_CONFLICT("previousConflict"), NEXT_DIFF_TB("nextDeltaTB"), PREVIOUS_DIFF_TB("previousDeltaTB"),
	NEXT_CONFLICT_TB("nextConflictTB"), PREVIOUS_CONFLICT_TB("previousConflictTB"), COPY_LEFT("copyLeft"),
	COPY_RIGHT("copyRight"), COPY_LEFT_TB("copyLeftTB"), COPY_RIGHT_TB("copyRightTB"), COPY_LEFT_MENU_0("copyLeftMenu0"),
	COPY_LEFT_MENU_1("copyLeftMenu1"), COPY_RIGHT_MENU_0("copyRightMenu0"), COPY_RIGHT_MENU_1("copyRightMenu1"),
	MOVE_LEFT_MENU_0("moveLeftMenu0"), MOVE_LEFT_MENU_1("moveLeftMenu1"), MOVE_RIGHT_MENU_0("moveRightMenu0"),
	MOVE_RIGHT_MENU_1("moveRightMenu1"), MERGE_NON_CONFLICTS("mergeNonConflicts"),
	MERGE_NON_CONFLICTS_TB("mergeNonConflictsTB"), RUN_SCRIPT("runScript"), CREATE_REPORT_HTML("createReportHtml"),
	CREATE_REPORT_JSON("createReportJson"), CREATE_REPORT_PATCH("createReportPatch"), COMPARE_SUMMARY("compareSummary"),
	COMPARE_2_WAY_VERTICAL("compare2WayVertical"), COMPARE_3_WAY_VERTICAL("compare3WayVertical");

	/** The action of an operation on the active comparison. */
	private static class OpAction extends BaseAction {
		private final ActionMaker op;

		OpAction(ActionMaker op, IWorkbenchWindow window) {
			super(op.op().getId(), window);
			setId(op.getId());
			this.op = op.op();
			ACTIONS.add(this);
		}

		@Override
		public void run() {
			try {
				op.perform(window());
			} catch (IOException | RuntimeException ex) {
				showError(ex.getMessage());
			}
			updateAll();
		}

		@Override
		public void update() {
			setEnabled(op.canRun(window()));
		}
	}

	private static final List<BaseAction> ACTIONS = new ArrayList<>();

	/** Updates the enabled state of every operation's action. */
	public static void updateAll() {
		ACTIONS.forEach(BaseAction::update);
	}

	/** Keeps an action whose state follows the active comparison. */
	static void track(BaseAction action) {
		ACTIONS.add(action);
	}

	/** @return the active CompareEditor or CompareView, else the active editor if it is one, or null */
	public static IWorkbenchPart comparison(IWorkbenchWindow window) {
		IWorkbenchPart part = UIUtil.getActivePart(window);
		if (part instanceof CompareEditor || part instanceof CompareView) return part;
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		part = page == null ? null : page.getActiveEditor();
		return part instanceof CompareEditor ? part : null;
	}

	public static DiffView diffView(IWorkbenchWindow window) {
		IWorkbenchPart part = comparison(window);
		return part == null ? null : part.getAdapter(DiffView.class);
	}

	private final String id;
	private final ActionFactory factory;

	ActionMaker(ActionFactory factory) {
		this.id = factory.getId();
		this.factory = factory;
	}

	ActionMaker(String id) {
		this.id = id;
		this.factory = null;
	}

	public String getId() {
		return id;
	}

	/** @return the operation this runs: the entry without the TB or MB ending */
	public ActionMaker op() {
		String n = name();
		return n.endsWith("_TB") || n.endsWith("_MB") ? valueOf(n.substring(0, n.length() - 3)) : this;
	}

	public IAction create(IWorkbenchWindow window) {
		return factory != null ? factory.create(window) : new OpAction(this, window);
	}

	/** forceText: the tool bar shows the text; the advisor sets the mode of its item */
	public IAction create(IWorkbenchWindow window, boolean forceText) {
		return create(window);
	}

	boolean canRun(IWorkbenchWindow window) {
		switch (this) {
			case COMPARE_2_WAY_VERTICAL:
			case COMPARE_3_WAY_VERTICAL:
				return true;
			case RUN_SCRIPT:
				return UIUtil.getActivePart(window) instanceof ScriptEditor;
			case CREATE_REPORT_HTML:
			case CREATE_REPORT_JSON:
			case CREATE_REPORT_PATCH:
			case COMPARE_SUMMARY:
				return comparison(window) != null;
			default:
				IWorkbenchPart part = comparison(window);
				DiffView dv = diffView(window);
				return dv != null ? dv.canRun(this) : part instanceof CompareView && ((CompareView)part).canRun(this);
		}
	}

	void perform(IWorkbenchWindow window) throws IOException {
		switch (this) {
			case COMPARE_2_WAY_VERTICAL:
			case COMPARE_3_WAY_VERTICAL:
				App.instance().viewBoss().openEmpty(this == COMPARE_2_WAY_VERTICAL ? 2 : 3);
				break;
			case RUN_SCRIPT:
				if (AddonInfoUtil.addonInfo().edition() == Addon.Edition.STANDARD)
					throw new IOException("Scripts are not run in the STANDARD edition.");
				((ScriptEditor)UIUtil.getActivePart(window)).model().runScript();
				break;
			case CREATE_REPORT_HTML:
			case CREATE_REPORT_JSON:
			case CREATE_REPORT_PATCH:
			case COMPARE_SUMMARY:
				Reports.run(this, window);
				break;
			default:
				IWorkbenchPart part = comparison(window);
				if (part instanceof CompareView)
					((CompareView)part).run(this);
				else if (diffView(window) != null) diffView(window).run(this, window);
		}
	}
}
