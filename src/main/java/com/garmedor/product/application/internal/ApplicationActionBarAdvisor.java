/*
 * Builds the menu bar, tool bar and action registry for one workbench window. makeActions must run
 * first: it creates every action and registers it under its id, and fillMenuBar, fillCoolBar and
 * the menu builders then fetch actions by those ids through getAction. The window captured in
 * makeActions is reused by fillCoolBar on Cocoa and released by dispose. On Cocoa a second set of
 * actions is built with forced text and the tool bar, which asks for ids ending in TB, goes onto
 * the window's own tool bar; other platforms get a cool bar contribution instead. updateActions
 * later walks the same registry to refresh enabled and checked state.
 */
package com.garmedor.product.application.internal;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.sessions.ExportImportAction;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.actions.AboutAction;
import com.garmedor.ui.actions.ActionMaker;
import com.garmedor.ui.actions.ClearHistoryAction;
import com.garmedor.ui.actions.CloseAllAction;
import com.garmedor.ui.actions.CompareAction;
import com.garmedor.ui.actions.CompareFilesAction;
import com.garmedor.ui.actions.CompareFoldersAction;
import com.garmedor.ui.actions.DWOnlineAction;
import com.garmedor.ui.actions.DeltopiaOnlineAction;
import com.garmedor.ui.actions.IActionAccessor;
import com.garmedor.ui.actions.InstallLicenseAction;
import com.garmedor.ui.actions.OnlineHelpAction;
import com.garmedor.ui.actions.OpenDefaultPrefsAction;
import com.garmedor.ui.actions.OpenPrefsAction;
import com.garmedor.ui.actions.OpenReportJsonAction;
import com.garmedor.ui.actions.OpenScriptAction;
import com.garmedor.ui.actions.OrganizeHistoryAction;
import com.garmedor.ui.actions.PageSetupAction;
import com.garmedor.ui.actions.PrintAction;
import com.garmedor.ui.actions.PrintPreviewAction;
import com.garmedor.ui.actions.PurchaseAction;
import com.garmedor.ui.actions.SelectLayoutAction;
import com.garmedor.ui.actions.ShowConsoleAction;
import com.garmedor.ui.actions.StopAction;
import com.garmedor.ui.actions.SubmitFeedbackAction;
import com.garmedor.ui.actions.SwapAction;
import com.garmedor.ui.actions.TogglePrefsAction;
import com.deltopia.jface.util.Spacer;
import com.deltopia.util.OS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.internal.provisional.application.IActionBarConfigurer2;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * <p>
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 * </p>
 *
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor implements IActionAccessor
{
  /**
   * The configurer is kept by the superclass; fillMenuBar and fillCoolBar later read the window
   * and, off Cocoa, the tool bar manager from it.
   */
  public ApplicationActionBarAdvisor(IActionBarConfigurer configurer)
  {
    super(configurer);
  }

  /**
   * Set by the first dispose call so that later calls return early and super.dispose runs only
   * once.
   */
  private boolean disposed = false;
  /**
   * Assigned in makeActions and read by fillCoolBar on Cocoa, where it is cast to
   * ApplicationWindow; it is null before makeActions and after dispose.
   */
  private IWorkbenchWindow window;
  /** What register stored, by id (the superclass's own map is private on 4.x). */
  private final Map<String, IAction> actions = new HashMap<String, IAction>();

  @Override
  protected void register(IAction action)
  {
    super.register(action);
    // An action registered again under the same id replaces the earlier one, which is disposed.
    IAction replaced = actions.put(action.getId(), action);
    if (replaced instanceof ActionFactory.IWorkbenchAction && replaced != action)
      ((ActionFactory.IWorkbenchAction)replaced).dispose();
  }

  /**
   * Adds the keyboard shortcuts submenu.
   *
   * @param menuManager
   *          the menu to add the submenu to
   */
  private void addKeyboardShortcuts(MenuManager menuManager)
  {
    // The submenu is attached to the parent before it is filled. Its entries are standard
    // workbench actions registered in makeActions, grouped by separators: part and view menus,
    // maximize and minimize, editor switching, then part switching.
    MenuManager shortcutsMenu = new MenuManager(Msg.Workbench_shortcuts,
        "shortcuts"); //$NON-NLS-1$
    menuManager.add(shortcutsMenu);
    shortcutsMenu.add(getAction(ActionFactory.SHOW_PART_PANE_MENU.getId()));
    shortcutsMenu.add(getAction(ActionFactory.SHOW_VIEW_MENU.getId()));
    shortcutsMenu.add(new Separator());
    shortcutsMenu.add(getAction(ActionFactory.MAXIMIZE.getId()));
    shortcutsMenu.add(getAction(ActionFactory.MINIMIZE.getId()));
    shortcutsMenu.add(new Separator());
    shortcutsMenu.add(getAction(ActionFactory.ACTIVATE_EDITOR.getId()));
    shortcutsMenu.add(getAction(ActionFactory.NEXT_EDITOR.getId()));
    shortcutsMenu.add(getAction(ActionFactory.PREVIOUS_EDITOR.getId()));
    shortcutsMenu.add(getAction(ActionFactory.SHOW_OPEN_EDITORS.getId()));
    shortcutsMenu
        .add(getAction(ActionFactory.SHOW_WORKBOOK_EDITORS.getId()));
    shortcutsMenu.add(new Separator());
    shortcutsMenu.add(getAction(ActionFactory.NEXT_PART.getId()));
    shortcutsMenu.add(getAction(ActionFactory.PREVIOUS_PART.getId()));
  }

  /**
   * Adds the registered action, then finds the contribution item the tool bar created for it under
   * the same id and switches it to text mode. register keys each action by its own id, so the id
   * passed here is also the item's id. For example, off Cocoa only "compare" passes true.
   */
  private void addToolItem(IToolBarManager tmgr, String id, boolean forceText)
  {
    tmgr.add(getAction(id));
    if (forceText)
      ((ActionContributionItem)tmgr.find(id)).setMode(ActionContributionItem.MODE_FORCE_TEXT);
  }

  /**
   * Group markers such as "undo.ext", "cut.ext" and "find.ext" are named slots where other
   * contributions can be inserted by id; items added around them keep the order shown.
   */
  private MenuManager createEditMenu(IWorkbenchWindow window)
  {
    MenuManager menuManager = new MenuManager(Msg.Workbench_edit, "edit"); //$NON-NLS-1$

    menuManager.add(new GroupMarker("editStart"));
    menuManager.add(getAction(ActionMaker.UNDO.getId()));
    menuManager.add(getAction(ActionMaker.REDO.getId()));

    menuManager.add(new GroupMarker("undo.ext"));
    menuManager.add(new Separator());

    menuManager.add(getAction(ActionMaker.CUT.getId()));
    menuManager.add(getAction(ActionMaker.COPY.getId()));
    menuManager.add(getAction(ActionMaker.PASTE.getId()));

    menuManager.add(new GroupMarker("cut.ext"));
    menuManager.add(new Separator());

    menuManager.add(getAction(ActionMaker.DELETE.getId()));
    menuManager.add(getAction(ActionFactory.SELECT_ALL.getId()));
    menuManager.add(new Separator());
    menuManager.add(new GroupMarker("add.ext"));

    menuManager.add(getAction(ActionFactory.FIND.getId()));
    menuManager.add(new GroupMarker("find.ext"));
    menuManager.add(new Separator());

    // Built with no image and no id, so this submenu cannot be reached by an id path; it holds
    // copy and move actions, right before left, split by a separator.
    MenuManager copyMoveMenu = new MenuManager(UIMsg.CopyMoveAction_text, null, null);
    menuManager.add(copyMoveMenu);

    copyMoveMenu.add(getAction("copyRightMenu0"));
    copyMoveMenu.add(getAction("copyRightMenu1"));
    copyMoveMenu.add(getAction("moveRightMenu0"));
    copyMoveMenu.add(getAction("moveRightMenu1"));

    copyMoveMenu.add(new Separator());

    copyMoveMenu.add(getAction("copyLeftMenu0"));
    copyMoveMenu.add(getAction("copyLeftMenu1"));
    copyMoveMenu.add(getAction("moveLeftMenu0"));
    copyMoveMenu.add(getAction("moveLeftMenu1"));

    menuManager.add(getAction("mergeNonConflicts"));

    menuManager.add(new Separator());
    menuManager.add(new GroupMarker("editEnd"));
    menuManager.add(new Separator("additions"));
    menuManager.add(new Separator());

    // Wrapping the action in its own contribution item allows its visibility to be set; on OS X
    // the item stays in the menu but is hidden.
    ActionContributionItem openPrefs = new ActionContributionItem(getAction("openPrefs"));
    openPrefs.setVisible(!OS.OSX);
    menuManager.add(openPrefs);

    menuManager.add(getAction("openDefaultPrefs"));

    return menuManager;
  }

  private MenuManager createFileMenu(IWorkbenchWindow window)
  {
    MenuManager menuManager = new MenuManager(Msg.Workbench_file, "file"); //$NON-NLS-1$

    // compare files
    MenuManager compareFilesMenu = new MenuManager(UIMsg.FileComparisonTopAction_text, OS.OSX ? null : ImageCache.getImageDescriptor(ImageConst.OPEN_SELECTED), null);
    // The image is left off on OS X; elsewhere the submenu shows the open-selected icon.
    menuManager.add(compareFilesMenu);
    final IAction compareFilesAction = getAction("compareFiles");
    compareFilesMenu.add(compareFilesAction);
    // With remove-all-when-shown the submenu is emptied every time it opens, so the action added
    // above only fills it until its first showing. After that the contents come from the listener,
    // which is the action itself when it implements IMenuListener2; otherwise nothing refills the
    // submenu.
    compareFilesMenu.setRemoveAllWhenShown(true);
    if (compareFilesAction instanceof IMenuListener2)
      compareFilesMenu.addMenuListener((IMenuListener2)compareFilesAction);

    // compare folders menu
    MenuManager compareFoldersMenu = new MenuManager(UIMsg.FolderComparisonTopAction_text, OS.OSX ? null : ImageCache.getImageDescriptor(ImageConst.COMPARE_SELECTED_FOLDERS), null);
    menuManager.add(compareFoldersMenu);
    final IAction compareFoldersAction = getAction("compareFolders");
    compareFoldersMenu.add(compareFoldersAction);
    // Same pattern as the file comparison submenu: emptied on each showing and refilled by the
    // action when it is a menu listener.
    compareFoldersMenu.setRemoveAllWhenShown(true);
    if (compareFoldersAction instanceof IMenuListener2)
      compareFoldersMenu.addMenuListener((IMenuListener2)compareFoldersAction);

    menuManager.add(new Separator());

    menuManager.add(getAction("compare"));
    menuManager.add(getAction("cancel"));
    menuManager.add(new Separator("additions"));

    MenuManager swapMenu = new MenuManager(UIMsg.SwapTopAction_text, null, null);
    menuManager.add(swapMenu);

    swapMenu.add(getAction("swapMenu0"));
    swapMenu.add(getAction("swapMenu1"));

    menuManager.add(new Separator());

    menuManager.add(getAction(ActionFactory.CLOSE.getId()));
    menuManager.add(getAction(ActionFactory.CLOSE_ALL.getId()));

    menuManager.add(new GroupMarker("close.ext"));
    menuManager.add(new Separator());

    menuManager.add(getAction(ActionMaker.OPEN.getId()));
    menuManager.add(getAction(ActionMaker.OPEN_REMOTE.getId()));
    menuManager.add(getAction(ActionMaker.SAVE.getId()));
    menuManager.add(getAction(ActionMaker.SAVE_AS.getId()));
    menuManager.add(getAction(ActionMaker.SAVE_AS_REMOTE.getId()));
    menuManager.add(getAction(ActionFactory.SAVE_ALL.getId()));
    menuManager.add(new Separator());

    menuManager.add(getAction(ActionMaker.PRINT.getId()));
    menuManager.add(getAction("printPreview"));
    menuManager.add(getAction("pageSetup"));
    menuManager.add(new GroupMarker("print.ext"));
    menuManager.add(new Separator());

    // Report and History submenus use literal labels and no id, so they are neither translated
    // through the message classes nor addressable by id.
    MenuManager reportMenu = new MenuManager("Report", null, null);
    menuManager.add(reportMenu);

    reportMenu.add(getAction("createReportHtml"));
    reportMenu.add(getAction("createReportPatch"));
    reportMenu.add(new Separator());
    reportMenu.add(getAction("createReportJson"));
    reportMenu.add(getAction("openReportJson"));
    menuManager.add(new Separator());

    MenuManager historyMenu = new MenuManager("History", null, null);
    menuManager.add(historyMenu);

    historyMenu.add(getAction("organizeHistory"));
    historyMenu.add(getAction("clearHistory"));
    historyMenu.add(new Separator());
    historyMenu.add(getAction("importHistory"));
    historyMenu.add(getAction("exportHistory"));

    menuManager.add(new Separator());

    // script menu
    final MenuManager scriptMenu = new MenuManager(UIMsg.ScriptTopAction_text, null, null);
    menuManager.add(scriptMenu);

    // One-element array so the anonymous listener can store the open-script action in
    // menuAboutToShow and read it in menuAboutToHide; a captured local must be effectively final,
    // but its element can change.
    final IAction[] openScript = new IAction[1];
    scriptMenu.addMenuListener(new IMenuListener2()
    {
      // Because remove-all-when-shown is set, the menu is empty on entry and is rebuilt here on
      // every showing: new script, open script, then the run-script action after two separators.
      public void menuAboutToShow(IMenuManager manager)
      {
        scriptMenu.add(getAction("newScript"));

        // The open-script action must implement IMenuListener2; its show and hide callbacks are
        // forwarded to it with the same manager.
        openScript[0] = getAction("openScript");
        scriptMenu.add(openScript[0]);
        ((IMenuListener2)openScript[0]).menuAboutToShow(manager);

        scriptMenu.add(new Separator());

        scriptMenu.add(new Separator());
        scriptMenu.add(getAction(ActionMaker.RUN_SCRIPT.getId()));
      }

      public void menuAboutToHide(IMenuManager manager)
      {
        // Guards a hide that arrives before any show, when nothing has been stored yet.
        if (openScript[0] != null)
          ((IMenuListener2)openScript[0]).menuAboutToHide(manager);
      }
    });
    scriptMenu.setRemoveAllWhenShown(true);

    menuManager.add(new Separator());

    menuManager.add(new GroupMarker("group.file.createReport"));
    menuManager.add(new Separator());

    menuManager.add(getAction(ActionMaker.COMPARE_SUMMARY.getId()));
    menuManager.add(new Separator());
    menuManager.add(new Separator());

    // Quit stays in the menu but is hidden on OS X, the same way as preferences and about.
    ActionContributionItem quitAction = new ActionContributionItem(getAction(ActionFactory.QUIT.getId()));
    quitAction.setVisible(!OS.OSX);
    menuManager.add(quitAction);

    return menuManager;
  }

  /**
   * Named separators and markers ("group.assist", "group.updates", "group.about",
   * "group.about.ext") give other contributions fixed insertion points between the help actions.
   */
  private MenuManager createHelpMenu(IWorkbenchWindow window)
  {
    MenuManager menuManager = new MenuManager(Msg.Workbench_help, "help"); //$NON-NLS-1$

    menuManager.add(getAction("onlineHelp"));
    menuManager.add(new Separator());

    menuManager.add(getAction("purchase"));
    menuManager.add(getAction("installLicense"));
    menuManager.add(new Separator());

    menuManager.add(new GroupMarker("group.assist"));
    menuManager.add(new Separator());

    menuManager.add(getAction("submitFeedback"));
    menuManager.add(new GroupMarker("group.updates"));
    menuManager.add(new Separator());

    menuManager.add(getAction("dwOnline"));
    menuManager.add(getAction("deltopiaOnline"));

    menuManager.add(new Separator("group.about"));

    ActionContributionItem about = new ActionContributionItem(getAction(ActionMaker.ABOUT.getId()));
    about.setVisible(!OS.OSX);
    menuManager.add(about);
    menuManager.add(new GroupMarker("group.about.ext"));

    return menuManager;
  }

  /**
   * Named separators such as "group.navigate.edit" and "history.group" mark insertion points.
   * addKeyboardShortcuts relies on the ActionFactory actions that makeActions registers for every
   * window.
   */
  private MenuManager createNavigateMenu()
  {
    MenuManager menuManager = new MenuManager(Msg.Workbench_navigate, "navigate"); //$NON-NLS-1$

    menuManager.add(new Separator());

    menuManager.add(getAction("nextDelta"));
    menuManager.add(getAction("previousDelta"));
    menuManager.add(new Separator());

    menuManager.add(getAction("nextConflict"));
    menuManager.add(getAction("previousConflict"));
    menuManager.add(new Separator());

    menuManager.add(new Separator("group.navigate.edit"));
    menuManager.add(new Separator());

    menuManager.add(new Separator("history.group"));
    menuManager.add(new Separator());

    addKeyboardShortcuts(menuManager);
    menuManager.add(new Separator());

    menuManager.add(new Separator("additions"));
    menuManager.add(new Separator());

    return menuManager;
  }

  private MenuManager createWindowMenu(IWorkbenchWindow window)
  {
    MenuManager menuManager = new MenuManager(Msg.Workbench_window, "window"); //$NON-NLS-1$

    // Matches the conditional registration of the intro action in makeActions, so the lookup only
    // happens when that action exists.
    if (window.getWorkbench().getIntroManager().hasIntro())
    {
      menuManager.add(getAction(ActionFactory.INTRO.getId()));
      menuManager.add(new Separator("additions")); //$NON-NLS-1$
    }

    menuManager.add(new Separator("additions")); //$NON-NLS-1$

    menuManager.add(getAction("compare2WayVertical"));
    menuManager.add(getAction("compare3WayVertical"));
    menuManager.add(new Separator());
    menuManager.add(getAction("showConsole"));

    // Created per window from the window passed in, producing the list of open windows at the end
    // of the menu.
    menuManager.add(ContributionItemFactory.OPEN_WINDOWS.create(window));

    return menuManager;
  }

  /**
   * Disposes any resources and unhooks any listeners that are no longer
   * needed. Called when the window is closed.
   */
  @Override
  public void dispose()
  {
    // Repeated calls return here, so the reference is cleared and super.dispose is reached once.
    if (disposed)
      return;
    disposed = true;

    // Clearing the reference leaves the advisor holding nothing of the closed window; fillCoolBar
    // must not run after this on Cocoa.
    this.window = null;

    super.dispose();
  }

  @Override
  protected void fillCoolBar(ICoolBarManager coolBar)
  {
    // On Cocoa the window's own tool bar manager is filled and the cool bar is left untouched.
    // Elsewhere a new manager comes from the provisional configurer interface, the cool bar gets a
    // context menu with the edit-action-sets action, and the filled manager is added to the cool
    // bar at the end. The Cocoa path needs makeActions to have set the window.
    IToolBarManager tm = null;

    if (OS.COCOA)
    {
      tm = ((ApplicationWindow)window).getToolBarManager();
    }
    else
    {
      IActionBarConfigurer2 configurer2 = (IActionBarConfigurer2)getActionBarConfigurer();
      IMenuManager contextMenu = new MenuManager();
      contextMenu.add(new ActionContributionItem(getAction(ActionFactory.EDIT_ACTION_SETS.getId())));
      coolBar.setContextMenuManager(contextMenu);
      tm = configurer2.createToolBarManager();
    }

    if (OS.COCOA)
    {
      // Cocoa uses the ids ending in TB registered in the Cocoa block of makeActions, and none of
      // these items forces text here.
      addToolItem(tm, "compareFilesTB", false);
      addToolItem(tm, "compareFoldersTB", false);
      addToolItem(tm, "compareTB", false);

      // Spacers from com.deltopia separate the groups on the Cocoa tool bar; the first is built
      // with true, the others with false.
      tm.add(new Spacer(true));

      addToolItem(tm, "nextDeltaTB", false);
      addToolItem(tm, "previousDeltaTB", false);

      tm.add(new Spacer(false));

      addToolItem(tm, "copyRightTB", false);
      addToolItem(tm, "copyLeftTB", false);

      tm.add(new Spacer(false));

      addToolItem(tm, "selectedPrefs", false);
      addToolItem(tm, "switchLayout", false);
    }
    else
    {
      addToolItem(tm, "compareFiles", false);
      addToolItem(tm, "compareFolders", false);
      // Only this item is forced into text mode off Cocoa; the rest keep the default display of
      // their actions.
      addToolItem(tm, "compare", true);
      addToolItem(tm, "cancel", false);
      tm.add(new Separator());

      addToolItem(tm, "swap", false);
      tm.add(new Separator());

      addToolItem(tm, "nextDelta", false);
      addToolItem(tm, "previousDelta", false);
      tm.add(new Separator());

      addToolItem(tm, "nextConflict", false);
      addToolItem(tm, "previousConflict", false);
      tm.add(new Separator());

      addToolItem(tm, "copyRight", false);
      addToolItem(tm, "mergeNonConflicts", false);
      addToolItem(tm, "copyLeft", false);
      tm.add(new Separator());

      addToolItem(tm, "selectedPrefs", false);
      tm.add(new Separator());

      addToolItem(tm, "switchLayout", false);

      // The tool bar is wrapped in a contribution item under the id "com.garmedor.ui.actionSet"
      // and only then placed on the cool bar.
      coolBar.add(new ToolBarContributionItem(tm, "com.garmedor.ui.actionSet"));
    }
  }

  @Override
  protected void fillMenuBar(IMenuManager menuBar)
  {
    // The local window shadows the field and comes from the window configurer. The order of the
    // adds below gives the menu bar order: File, Edit, Navigate, Window, Help.
    super.fillMenuBar(menuBar);

    final IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();

    menuBar.add(createFileMenu(window));
    menuBar.add(createEditMenu(window));
    menuBar.add(createNavigateMenu());
    menuBar.add(createWindowMenu(window));
    menuBar.add(createHelpMenu(window));
  }

  /**
   * Makes the superclass's protected lookup public, which lets the advisor be handed as this to
   * actions such as PageSetupAction, PrintPreviewAction and SelectLayoutAction. It finds an action
   * only if makeActions registered one under that id.
   */
  public IAction getAction(final String actionId)
  {
    return super.getAction(actionId);
  }

  @Override
  protected void makeActions(final IWorkbenchWindow window)
  {
    // Kept for fillCoolBar, which runs after this method and needs the window on Cocoa.
    this.window = window;

    // One bundle is shared by every action constructed here that takes a bundle.
    final ResourceBundle bundle = Msg.constructedKeyBundle();
    // Starts false, so the first set of actions on every platform is built without forced text.
    boolean forceText = false;

    // register asserts a non-null action and id, registers it as a global action and stores it in
    // the map under its id; a later action with the same id replaces the earlier map entry.
    register(new CompareFilesAction(bundle, window, forceText));
    register(new CompareFoldersAction(bundle, window, forceText));

    register(new ShowConsoleAction(bundle, window));
    register(new OrganizeHistoryAction(window));
    register(new ClearHistoryAction(window));

    // Each of these classes is registered twice with opposite flags; the two instances are kept
    // apart only through the ids they report, such as the "newScript" and "openScript" entries the
    // script menu asks for.
    register(new OpenScriptAction(window, false));
    register(new OpenScriptAction(window, true));
    register(new ExportImportAction(window, true));
    register(new ExportImportAction(window, false));

    register(new PrintAction(bundle, window));
    register(new PageSetupAction(bundle, window, this));
    register(new PrintPreviewAction(bundle, window, this));

    register(new CompareAction(bundle, window, forceText));
    register(new StopAction(bundle, window));

    // swap menu actions
    register(ActionMaker.SWAP_MENU_0.create(window));
    register(ActionMaker.SWAP_MENU_1.create(window));

    register(ActionMaker.OPEN.create(window));
    register(ActionMaker.OPEN_MB.create(window));

    register(ActionMaker.OPEN_REMOTE.create(window));
    register(ActionMaker.OPEN_REMOTE_MB.create(window));

    register(ActionMaker.SAVE.create(window));

    register(ActionMaker.SAVE_AS.create(window));
    register(ActionMaker.SAVE_AS_REMOTE.create(window));

    register(ActionMaker.SAVE_ALL.create(window));

    register(new SwapAction(bundle, window));
    register(ActionMaker.NEXT_DIFF.create(window, forceText));
    register(ActionMaker.PREVIOUS_DIFF.create(window, forceText));
    register(ActionMaker.NEXT_CONFLICT.create(window, forceText));
    register(ActionMaker.PREVIOUS_CONFLICT.create(window, forceText));

    register(ActionMaker.RUN_SCRIPT.create(window));
    register(new OpenReportJsonAction(bundle, window));

    register(ActionMaker.CREATE_REPORT_HTML.create(window));
    register(ActionMaker.CREATE_REPORT_JSON.create(window));
    register(ActionMaker.CREATE_REPORT_PATCH.create(window));
    register(ActionMaker.COMPARE_SUMMARY.create(window));

    register(ActionMaker.UNDO.create(window));
    register(ActionMaker.REDO.create(window));

    register(ActionMaker.CUT.create(window));
    register(ActionMaker.COPY.create(window));
    register(ActionMaker.PASTE.create(window));

    register(ActionMaker.DELETE.create(window));

    register(ActionMaker.MERGE_NON_CONFLICTS.create(window, forceText));

    register(ActionMaker.COPY_LEFT_MENU_0.create(window));
    register(ActionMaker.COPY_LEFT_MENU_1.create(window));
    register(ActionMaker.COPY_RIGHT_MENU_0.create(window));
    register(ActionMaker.COPY_RIGHT_MENU_1.create(window));

    register(ActionMaker.MOVE_LEFT_MENU_0.create(window));
    register(ActionMaker.MOVE_LEFT_MENU_1.create(window));
    register(ActionMaker.MOVE_RIGHT_MENU_0.create(window));
    register(ActionMaker.MOVE_RIGHT_MENU_1.create(window));

    register(new OpenDefaultPrefsAction());
    register(new TogglePrefsAction(bundle, window));

    // On Cocoa forceText becomes true and stays true, so the copy actions registered after this
    // block get true on Cocoa and false elsewhere.
    if (OS.COCOA)
    {
      // also applies to the copy left/right actions registered below
      forceText = true;

      // Second instances built with forced text for the Cocoa tool bar, which fetches ids such as
      // compareFilesTB and compareFoldersTB.
      register(new CompareFilesAction(bundle, window, forceText));
      register(new CompareFoldersAction(bundle, window, forceText));

      register(ActionMaker.NEXT_DIFF_TB.create(window, forceText));
      register(ActionMaker.PREVIOUS_DIFF_TB.create(window, forceText));
      register(ActionMaker.NEXT_CONFLICT_TB.create(window, forceText));
      register(ActionMaker.PREVIOUS_CONFLICT_TB.create(window, forceText));

      register(ActionMaker.MERGE_NON_CONFLICTS_TB.create(window, forceText));

      register(new CompareAction(bundle, window, forceText));
      register(new StopAction(bundle, window));

      register(ActionMaker.COPY_LEFT_TB.create(window, forceText));
      register(ActionMaker.COPY_RIGHT_TB.create(window, forceText));
    }

    // forceText here is false on other platforms and true on Cocoa, carried over from the block
    // above.
    register(ActionMaker.COPY_LEFT.create(window, forceText));
    register(ActionMaker.COPY_RIGHT.create(window, forceText));

    register(new SelectLayoutAction(bundle, window, this));

    register(ActionMaker.COMPARE_2_WAY_VERTICAL.create(window));
    register(ActionMaker.COMPARE_3_WAY_VERTICAL.create(window));

    register(ActionFactory.FIND.create(window));

    register(ActionFactory.CLOSE.create(window));
    register(new CloseAllAction(bundle, "CloseAllAction.", window));

    register(new OnlineHelpAction());

    register(new PurchaseAction());
    register(new DWOnlineAction());
    register(new DeltopiaOnlineAction());

    register(new InstallLicenseAction(window));

    register(new SubmitFeedbackAction(window));
    register(new AboutAction(window));

    register(new OpenPrefsAction(window));

    // Registering again replaces the map entry under this id, so getAction returns this later
    // instance; the same applies to SHOW_WORKBOOK_EDITORS below.
    register(ActionMaker.DELETE.create(window));
    register(ActionFactory.SELECT_ALL.create(window));

    register(ActionFactory.SHOW_VIEW_MENU.create(window));
    register(ActionFactory.SHOW_PART_PANE_MENU.create(window));

    register(ActionFactory.EDIT_ACTION_SETS.create(window));

    register(ActionFactory.SHOW_OPEN_EDITORS.create(window));
    register(ActionFactory.SHOW_WORKBOOK_EDITORS.create(window));

    register(ActionFactory.QUIT.create(window));

    // Must agree with the hasIntro check in createWindowMenu, which looks up the intro action
    // under the same condition.
    if (window.getWorkbench().getIntroManager().hasIntro())
      register(ActionFactory.INTRO.create(window));
    register(ActionFactory.SHOW_WORKBOOK_EDITORS.create(window));
    register(ActionFactory.NEXT_EDITOR.create(window));
    register(ActionFactory.PREVIOUS_EDITOR.create(window));
    // Links next and previous editor as a cycle pair; the casts hold because ActionFactory.create
    // returns workbench actions, and both must be registered before this lookup.
    ActionFactory.linkCycleActionPair(
        (ActionFactory.IWorkbenchAction)getAction(ActionFactory.NEXT_EDITOR
            .getId()),
        (ActionFactory.IWorkbenchAction)getAction(ActionFactory.PREVIOUS_EDITOR
            .getId()));

    register(ActionFactory.NEXT_PART.create(window));
    register(ActionFactory.PREVIOUS_PART.create(window));

    // Same linking for next and previous part, again after both are registered.
    ActionFactory.linkCycleActionPair(
        (ActionFactory.IWorkbenchAction)getAction(ActionFactory.NEXT_PART
            .getId()),
        (ActionFactory.IWorkbenchAction)getAction(ActionFactory.PREVIOUS_PART
            .getId()));

    register(ActionFactory.ACTIVATE_EDITOR.create(window));

    register(ActionFactory.MAXIMIZE.create(window));
    register(ActionFactory.MINIMIZE.create(window));

    register(ActionFactory.SHOW_EDITOR.create(window));

    register(ActionMaker.HELP_SEARCH.create(window));
    register(ActionMaker.HELP_CONTENTS.create(window));
  }

  /**
   * Walks every registered action in the map register keeps. Actions implementing IUpdate recompute
   * their own state; the others have their current enabled value, and for check box and radio
   * styles their checked value, passed back to their own setters. Push and drop-down styles skip
   * the checked step.
   */
  void updateActions()
  {
    Iterator<IAction> i = actions.values().iterator();
    while (i.hasNext())
    {
      IAction action = i.next();

      if (action instanceof IUpdate)
        ((IUpdate)action).update();
      else
      {
        action.setEnabled(action.isEnabled());
        switch (action.getStyle())
        {
          case IAction.AS_CHECK_BOX:
          case IAction.AS_RADIO_BUTTON:
            action.setChecked(action.isChecked());
            break;
        }
      }
    }
  }

}
