/*
 * Sets up the application's main workbench window. Before it opens, it hides the progress
 * indicator, sets whether the perspective bar shows, installs title listeners and removes a fixed
 * list of action sets from the registry. After creation it offsets the shell so it stays on one
 * monitor. After opening, it restores the saved maximized, minimized or full-screen state, records
 * normal bounds, installs an optional tray item, opens launch resources or a script, and schedules
 * delayed checks. The title is rebuilt from the active part whenever pages, perspectives or parts
 * change. Closing saves state and editors and can veto the close.
 */
package com.garmedor.product.application.internal;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.ui.AppWindowLayout;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.FileDnDProcessor;
import com.garmedor.ui.TrayItemHelper;
import com.garmedor.ui.UIUtil;
import com.deltopia.StringUtil;
import com.deltopia.interfaces.IMvcView;
import com.deltopia.io.FileInfo;
import com.deltopia.jface.util.StatusLineUtil;
import com.deltopia.ui.dnd.IFileDropTarget;
import com.deltopia.util.OS;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.common.CommandException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.ViewIntroAdapterPart;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.handlers.IActionCommandMappingService;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the window advisor and the drop target given to FileDnDProcessor in
 * postWindowCreate. accepts() takes every file, and the drop methods rely on the processor created
 * there.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor implements IFileDropTarget {
    /**
     * Ids of action sets that removeActions deletes from the workbench registry during
     * preWindowOpen; matching is by exact id equality.
     */
    private static final String[] ACTION_SETS = { "org.eclipse.ui.WorkingSetActionSet", "org.eclipse.ui.WorkingSetModificationActionSet", //$NON-NLS-1$ //$NON-NLS-2$ 
            "org.eclipse.ui.NavigateActionSet", "org.eclipse.ui.actionSet.openFiles", //$NON-NLS-1$ //$NON-NLS-2$ 
            "org.eclipse.ui.edit.text.actionSet.annotationNavigation", "org.eclipse.ui.edit.text.actionSet.convertLineDelimitersTo", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            "org.eclipse.ui.edit.text.actionSet.navigation", "org.eclipse.ui.edit.text.actionSet.presentation", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
            "org.eclipse.search.searchActionSet", "org.eclipse.update.ui.softwareUpdates" };									//$NON-NLS-1$ //$NON-NLS-2$

    /**
     * One-element array used both as a mutable flag and as a lock. When a shell has no array under
     * the check-for-updates key, this static one is stored there, so all such windows share one
     * flag and the update command is started at most once for them.
     */
    private static final boolean[] checkForUpdatesIsRun = new boolean[1];
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationWorkbenchWindowAdvisor.class.getName());
    /**
     * Shared by every window of the process: installTrayItem creates it once, and dispose releases
     * it when fewer than two windows remain.
     */
    private static TrayItem trayItem = null;
    /**
     * When true, a tray item is installed, and closing the last window hides its shell instead of
     * closing it; when false, both steps are skipped.
     */
    private static boolean USE_SYSTEM_TRAY = false;
    /**
     * Created in postWindowCreate; dropped and dropTargetListener delegate to it, so they need
     * that method to have run first.
     */
    private FileDnDProcessor dndProcessor;

    /**
     * Page and part last seen by updateTitle; together they let it skip work when an event does
     * not change the active part.
     */
    private IWorkbenchPage lastActivePage;
    private IWorkbenchPart lastActivePart;
    /**
     * Holds the full title last built for a compare editor or compare view; onPartProp compares
     * the watched part's title against it to decide whether a rebuild is needed.
     */
    private String lastPartTitle = ""; //$NON-NLS-1$
    /**
     * Added to the active page in postWindowOpen and removed again in preWindowShellClose. It
     * keeps the application's view manager told of the active part, and it shows or hides the
     * editor area and unified tool bar as parts open and close.
     */
    private final IPartListener2 onPart = new IPartListener2() {

        // Only parts that adapt to DiffView are affected. Activation and being brought to top
        // connect the search field; deactivation disconnects it.
        private void connectSearchField(IWorkbenchPart part, boolean connect) {
            DiffView diffView = part.getAdapter(DiffView.class);
            if (diffView != null) {
                diffView.controller().connectSearchField(connect, false);
            }
        }

        // Returns null when the configurer has no window yet; both callers then return early
        // without touching any part.
        private IWorkbenchPage getActivePage() {
            IWorkbenchWindow activeWindow = getWindowConfigurer().getWindow();
            IWorkbenchPage activePage = null;
            if (activeWindow != null) {
                activePage = activeWindow.getActivePage();
            }
            return activePage;
        }

        @Override
        public void partActivated(IWorkbenchPartReference partRef) {
            // Passing false asks for the part without restoring it just for this event.
            IWorkbenchPart part = partRef.getPart(false);
            App.instance().viewBoss().setActiveWorkbenchPart(part);
            connectSearchField(part, true);
        }

        @Override
        public void partBroughtToTop(IWorkbenchPartReference partRef) {
            IWorkbenchPart part = partRef.getPart(false);
            App.instance().viewBoss().setActiveWorkbenchPart(part);
            connectSearchField(part, true);
        }

        @Override
        public void partClosed(IWorkbenchPartReference partRef) {

            IWorkbenchPage page = getActivePage();
            if (page == null) {
                return;
            }
            IWorkbenchPart part = partRef.getPart(false);
            App.instance().viewBoss().partClosed(part);
            App.instance().scriptBoss().partClosed(part);

            // Taken together, these two checks hide the editor area unless both an active part and
            // an active editor exist. For example, after closing the last editor while a view
            // stays active, the area is hidden.
            if (page.getActivePart() == null) {
                page.setEditorAreaVisible(false);
            }
            if (page.getActiveEditor() == null && page.getActivePart() != null) {
                page.setEditorAreaVisible(false);
            }
            // The intro part hid the unified tool bar in openIntro or partOpened, so closing it
            // shows the bar again.
            if (part instanceof ViewIntroAdapterPart) {
                showUnifiedToolBar(true);
            }
        }

        @Override
        public void partDeactivated(IWorkbenchPartReference partRef) {
            IWorkbenchPart part = partRef.getPart(false);
            connectSearchField(part, false);
        }

        @Override
        public void partHidden(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partInputChanged(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partOpened(IWorkbenchPartReference partRef) {
            IWorkbenchPage page = getActivePage();
            if (page == null) {
                return;
            }
            IWorkbenchPart part = partRef.getPart(false);
            // Hides the bar while the intro opens and shows it for any other part; this only has
            // an effect on Cocoa.
            showUnifiedToolBar(!(part instanceof ViewIntroAdapterPart));
            // A view that opens while no editor is active hides the editor area. Any other
            // opening, such as an editor, or a view while an editor is active, makes a hidden
            // editor area visible again.
            if ((part instanceof IViewPart) && page.getActiveEditor() == null) {
                page.setEditorAreaVisible(false);
            } else if (!page.isEditorAreaVisible()) {
                page.setEditorAreaVisible(true);
            }
        }

        @Override
        public void partVisible(IWorkbenchPartReference partRef) {
        }
    };
    /**
     * updateTitle attaches this only to the current active part. A title property change rebuilds
     * the window title only when the part's new title differs from lastPartTitle, so repeated
     * notifications with an unchanged title do nothing.
     */
    private final IPropertyListener onPartProp = new IPropertyListener() {

        @Override
        public void propertyChanged(Object source, int propId) {
            if ((propId == IWorkbenchPartConstants.PROP_TITLE) && (lastActivePart != null)) {
                String lastTitle = lastActivePart.getTitle();
                if (!lastPartTitle.equals(lastTitle)) {
                    internalUpdateTitle();
                }
            }
        }
    };

    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
        // DropTargetAdapter's methods are all empty, so drops on the editor area do nothing
        // through this listener.
        configurer.configureEditorAreaDropListener(new DropTargetAdapter());
    }

    @Override
    public boolean accepts(FileInfo info) {
        return true;
    }

    /**
     * open() comes first so that a shell hidden by preWindowShellClose in tray mode becomes
     * visible. Un-minimizing comes before forceActive so the activated window is actually shown.
     */
    private void activateWindow(IWorkbenchWindow window) {
        Shell shell = window.getShell();
        shell.open(); // in case the shell is not visible
        if (shell.getMinimized()) {
            shell.setMinimized(false);
        }
        shell.forceActive();
    }

    /**
     * Does nothing when the update-check preference is off. The test and set of the flag happen
     * under the array's own lock, so only the first caller starts the command. The action id is
     * mapped to a command id through the mapping service, falling back to the same literal when
     * there is no service or no mapping. If execution fails, the flag stays set, so no retry
     * happens.
     */
    private void beginCheckForUpdates(IWorkbenchWindow window) {
        if (!PrefUtil.getPrefStore().getBoolean(PrefKey.C_CHECK_FOR_UPDATES.toString())) {
            return;
        }

        Shell shell = window.getShell();
        String key = UIUtil.CHECK_FOR_UPDATES_IS_RUN_KEY;
        boolean[] checkForUpdatesIsRun = (boolean[]) shell.getData(key);
        if (checkForUpdatesIsRun == null) {
            checkForUpdatesIsRun = ApplicationWorkbenchWindowAdvisor.checkForUpdatesIsRun;
            shell.setData(key, checkForUpdatesIsRun);
        }
        synchronized (checkForUpdatesIsRun) {
            if (!checkForUpdatesIsRun[0]) {
                checkForUpdatesIsRun[0] = true;

                IActionCommandMappingService acms = window.getService(IActionCommandMappingService.class);
                String command = null;
                if (acms != null) {
                    command = acms.getCommandId("com.garmedor.ui.updates"); //$NON-NLS-1$ 
                }
                if (command == null) {
                    command = "com.garmedor.ui.updates"; //$NON-NLS-1$ 
                }

                IHandlerService hs = window.getService(IHandlerService.class);
                if (hs != null) {
                    try {
                        hs.executeCommand(command, null);
                    } catch (CommandException e) {
                        // ignore if command does not exist or cannot be run
                    }
                }
            }
        }
    }

    /**
     * Checks for updates after a delay.
     */
    private void checkForUpdates() {

        // The runnable runs on the UI thread after 20000 ms; the disposed check covers a window
        // that was closed during that delay.
        final IWorkbenchWindow window = getWindowConfigurer().getWindow();
        final Shell shell = window.getShell();
        shell.getDisplay().timerExec(20000, new Runnable() {
            @Override
            public void run() {
                if (shell.isDisposed()) {
                    // window already closed, don't check for updates
                    return;
                }
                beginCheckForUpdates(window);
            }
        });
    }

    /**
     * Starts from the product name, or an empty string when there is no product. It returns that
     * name alone when there is no active page or part, or when the part's tooltip is empty. The
     * tooltip test runs before the compare checks, so a compare part with an empty tooltip also
     * gets only the product name. Compare parts use their full title and record it in
     * lastPartTitle. An IMvcView returns its model name without the product name. All other parts
     * bind the tooltip as {0} and the product name as {1} into the shell title message.
     */
    private String constructTitle() {
        IWorkbenchPage page = getWindowConfigurer().getWindow().getActivePage();
        IWorkbenchPart part = null;
        if (page != null) {
            part = page.getActivePart();
        }

        String title = ""; //$NON-NLS-1$
        IProduct product = Platform.getProduct();
        if (product != null) {
            title = StringUtil.makeSafe(product.getName());
        }
        if ((page == null) || (part == null)) {
            return title;
        }

        String toolTip = part.getTitleToolTip();
        if (StringUtil.isEmpty(toolTip)) {
            return title;
        }

        if (part instanceof CompareEditor) {
            toolTip = ((CompareEditor) part).getFullTitle();
            lastPartTitle = toolTip;
        } else if (part instanceof CompareView) {
            toolTip = ((CompareView) part).getFullTitle();
            lastPartTitle = toolTip;
        } else if (part instanceof IMvcView) {
            return ((IMvcView) part).model().getName();
        }
        return NLS.bind(Msg.WorkbenchWindow_shellTitle, 
                new Object[] { toolTip, title });
    }

    /**
     * Returns the window's shell as the control for this drop target.
     */
    public Control control() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        IWorkbenchWindow window = configurer.getWindow();
        return window.getShell();
    }

    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }

    @Override
    public void dispose() {
        // The shared tray item is kept while another window still exists; only when this is the
        // last window is it disposed.
        if ((trayItem != null) && (PlatformUI.getWorkbench().getWorkbenchWindowCount() < 2)) {
            trayItem.dispose();
        }
    }

    @Override
    public void dropped(DropTargetEvent event) {
        // An empty drop does nothing. Otherwise the dropped files become a URI info map, and all
        // of them open together in one document view.
        List files = dndProcessor.getDroppedFiles(event);
        if (!files.isEmpty()) {
            Map uriInfos = FileDnDProcessor.uriInfosFromFiles(files);
            App.instance().viewBoss().createDocView(uriInfos, null, null, false, null, true, true);
        }
    }

    @Override
    public DropTargetListener dropTargetListener() {
        return dndProcessor.dropTargetListener();
    }

    /**
     * All three listeners funnel into updateTitle, which returns early when neither page nor part
     * changed, so bursts of events cost little.
     */
    private void installTitleUpdateListeners(IWorkbenchWindowConfigurer configurer) {
        IWorkbenchWindow window = configurer.getWindow();

        // title updating
        window.addPageListener(new IPageListener() {

            @Override
            public void pageActivated(IWorkbenchPage page) {
                updateTitle();
            }

            @Override
            public void pageClosed(IWorkbenchPage page) {
                updateTitle();
            }

            @Override
            public void pageOpened(IWorkbenchPage page) {
            }
        });

        window.addPerspectiveListener(new PerspectiveAdapter() {

            @Override
            public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
                updateTitle();
            }

            @Override
            public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
                updateTitle();
            }

            @Override
            public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective, IPerspectiveDescriptor newPerspective) {
                updateTitle();
            }
        });

        window.getPartService().addPartListener(new IPartListener2() {

            @Override
            public void partActivated(IWorkbenchPartReference partRef) {
                updateTitle();
            }

            @Override
            public void partBroughtToTop(IWorkbenchPartReference partRef) {
                updateTitle();
            }

            @Override
            public void partClosed(IWorkbenchPartReference partRef) {
                updateTitle();
            }

            @Override
            public void partDeactivated(IWorkbenchPartReference partRef) {
            }

            @Override
            public void partHidden(IWorkbenchPartReference partRef) {
            }

            @Override
            public void partInputChanged(IWorkbenchPartReference partRef) {
            }

            @Override
            public void partOpened(IWorkbenchPartReference partRef) {
            }

            @Override
            public void partVisible(IWorkbenchPartReference partRef) {
            }
        });
    }

    private void installTrayItem(final IWorkbenchWindow wnd) {
        // Skipped when the tray is disabled, or when an earlier window already created the static
        // item, so only the first window installs it.
        if (!USE_SYSTEM_TRAY || (trayItem != null)) {
            return;
        }

        final Shell shell = wnd.getShell();
        trayItem = TrayItemHelper.createTrayItem(shell);
        // The helper can return null, in which case no tooltip, action or listeners are added.
        if (trayItem != null) {
            trayItem.setToolTipText("GarmeDor"); //$NON-NLS-1$

            final Action openAction = new Action() {

                @Override
                public String getText() {
                    return "Open GarmeDor"; //$NON-NLS-1$
                }

                @Override
                public void run() {
                    // Activates whichever workbench window is active at click time, not
                    // necessarily the window that installed the tray item.
                    activateWindow(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
                }
            };

            // Default selection on the tray item runs the same open action as the menu entry.
            trayItem.addListener(SWT.DefaultSelection, new Listener() {

                @Override
                public void handleEvent(Event event) {
                    openAction.run();
                }
            });
            trayItem.addListener(SWT.MenuDetect, new Listener() {

                @Override
                public void handleEvent(Event event) {
                    // A new context menu is built on every menu-detect event, holding the open
                    // action and a quit action for the installing window.
                    MenuManager menuMgr = new MenuManager();
                    Menu menu = menuMgr.createContextMenu(shell);
                    menuMgr.add(openAction);
                    menuMgr.add(ActionFactory.QUIT.create(wnd));
                    menu.setVisible(true);
                }
            });
        }
    }

    private void internalUpdateTitle() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        // setTitle is called only when the text actually changes, so property events with an
        // unchanged result do not touch the shell.
        String oldTitle = configurer.getTitle();
        String newTitle = constructTitle();
        if (!newTitle.equals(oldTitle)) {
            configurer.setTitle(newTitle);
        }
    }

    /**
     * Opens the intro part unless the launch arguments make it unnecessary,
     * and hides the unified tool bar while the intro view is shown.
     */
    @Override
    public void openIntro() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        IWorkbenchWindow window = configurer.getWindow();
        // Each of the three checks asks LaunchAdvisor.closeIntro in turn, and the first one that
        // returns true skips the default intro. The order is: launch resource arguments, then a
        // non-empty script argument, then the Linux version test.
        if (LaunchAdvisor.closeIntro(Application.getResourceArgs(), window)) {
            return;
        }
        if (!Application.getScriptArg().isEmpty() && LaunchAdvisor.closeIntro(window)) {
            return;
        }
        if (OS.LINUX && (OS.OS_VERSION == 3.11) && LaunchAdvisor.closeIntro(window)) {
            return;
        }
        super.openIntro();
        // The unified tool bar is hidden only if the intro view was actually opened on the active
        // page.
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            IViewPart intro = page.findView("org.eclipse.ui.internal.introview"); //$NON-NLS-1$
            if (intro != null) {
                showUnifiedToolBar(false);
            }
        }
    }

    @Override
    public void postWindowCreate() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        final IWorkbenchWindow window = configurer.getWindow();
        window.getShell().forceActive();
        // Created here, after the shell exists, because the processor is handed this advisor as
        // its drop target.
        dndProcessor = new FileDnDProcessor(this);
        UIUtil.getSearchToolBarManager(window);
        Shell shell = window.getShell();
        Point loc = shell.getLocation();
        // On OSX the offset is fixed at 20. Elsewhere it is half of the difference between shell
        // height and client-area height; for example, 600 minus 560 gives 20. The location is
        // shifted by that amount on both axes.
        int offs = OS.OSX ? 20 : (shell.getBounds().height - shell.getClientArea().height) / 2;

        loc.x += offs;
        loc.y += offs;
        Display disp = shell.getDisplay();
        Point size = shell.getSize();
        Monitor[] mons = disp.getMonitors();
        // Only the first monitor whose bounds contain the shifted point is checked. If no monitor
        // contains it, the shifted location is used unchanged.
        for (Monitor mon : mons) {
            Rectangle b = mon.getBounds();
            if (b.contains(loc)) {
                Rectangle clientArea = mon.getClientArea();
                // The clamped x and y are used only for the overflow test; loc itself keeps its
                // shifted values unless it is reset below.
                int x = Math.max(loc.x, clientArea.x);
                int y = Math.max(loc.y, clientArea.y);
                // If the window would cross the right or bottom edge, it moves to the client-area
                // corner plus the offset. For example, with a client area of 0,0,1920x1040, a size
                // of 800x600 and loc.x of 1220, 1220 is greater than 1120, so the location becomes
                // (20,20).
                if ((x > (clientArea.x + clientArea.width - size.x)) ||
                        (y > (clientArea.y + clientArea.height - size.y))) {
                    loc.x = clientArea.x + offs;
                    loc.y = clientArea.y + offs;
                }
                break;
            }
        }
        // The perspective has set the saved bounds already (on 3.x it ran after this): they stay.
        if (App.instance().stateBoss().appWindowLayout().getAppWindowBounds().isEmpty()) shell.setLocation(loc);
    }

    @Override
    public void postWindowOpen() {
        try {
            // All steps run inside one try block. A failure is logged and skips the remaining
            // steps but does not abort opening the window.
            super.postWindowOpen();
            IWorkbenchWindow window = getWindowConfigurer().getWindow();
            Shell shell = window.getShell();

            AppWindowLayout appLayout = App.instance().stateBoss().appWindowLayout();
            if (appLayout.maximized) {
                // maximize the window
                shell.setMaximized(true);
            }
            if (appLayout.minimized) {
                // minimize the window
                shell.setMinimized(true);
            }
            if (appLayout.fullScreen) {
                // set the window to full screen
                shell.setFullScreen(true);
            }

            // Bounds are recorded only while the shell is in its normal state, so the saved layout
            // keeps the last normal size and position. Resize events reuse the move handler.
            shell.addControlListener(new ControlListener() {

                @Override
                public void controlMoved(ControlEvent event) {
                    if (shell.getMaximized() ||
                            shell.getMinimized() || shell.getFullScreen()) {
                        return;
                    }
                    appLayout.setAppWindowBounds(shell.getBounds());
                }

                @Override
                public void controlResized(ControlEvent event) {
                    controlMoved(event);
                }
            });

            installTrayItem(window);
            window.getActivePage().addPartListener(onPart);

            // Activated explicitly only when the workbench does not already report it as the
            // active window.
            if (window != PlatformUI.getWorkbench().getActiveWorkbenchWindow()) {
                activateWindow(window);
            }

            String scriptArg = Application.getScriptArg();
            Addon.Edition scriptType = AddonInfoUtil.addonInfo().edition();
            // A script runs only when a script argument was given and the edition is not STANDARD.
            // Otherwise the resource arguments are opened, including the case where a STANDARD
            // edition was given a script argument.
            if (!scriptArg.isEmpty() && (scriptType != Addon.Edition.STANDARD)) {
                App.instance().scriptBoss().openScript(scriptArg, true).runScript();
            } else {
                List paths = Application.getResourceArgs();
                Application.getInstance().openResources(paths);
            }
            raiseTheBar();
            showRemainingTrialDays();
            shell.forceActive();

            // The cast assumes that UIUtil's action advisor is the one created by
            // createActionBarAdvisor. The null check covers its absence.
            ApplicationActionBarAdvisor advisor = (ApplicationActionBarAdvisor) UIUtil.actionAdvisor();
            if (advisor != null) {
                advisor.updateActions();
            }
            checkForUpdates();
            
        } catch (Throwable throwable) {
            LOG.error("Couldn't post-open main window: ", throwable); //$NON-NLS-1$
        }
    }

    @Override
    public void preWindowOpen() {
        try {
            super.preWindowOpen();
            IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
            // The progress indicator is always off. The perspective bar is hidden on Cocoa and
            // shown elsewhere.
            configurer.setShowProgressIndicator(false);	
            configurer.setShowPerspectiveBar(!OS.COCOA);
            installTitleUpdateListeners(configurer);
            // Runs while the window is still being configured, before it opens.
            removeActions();
            
        } catch (Throwable throwable) {
            LOG.error("Couldn't pre-open main window: ", throwable); //$NON-NLS-1$
        }
    }

    @Override
    public boolean preWindowShellClose() {
        IWorkbenchWindow window = getWindowConfigurer().getWindow();
        // State is saved before anything else, so it is stored even when the close is vetoed
        // afterwards.
        App.instance().stateBoss().saveState();
        // Returning false vetoes the close when editors could not be saved.
        if (!App.instance().docBoss().saveEditors(window)) {
            return false;
        }
        if (USE_SYSTEM_TRAY && (PlatformUI.getWorkbench().getWorkbenchWindowCount() < 2)) {
            // the app is still alive for tray items
            window.getShell().setVisible(false);
            return false;
        }

        // The part listener is removed before the editors close, so closing them does not run
        // onPart's handlers. Editors close without prompting because saveEditors already handled
        // saving.
        window.getActivePage().removePartListener(onPart);
        for (IWorkbenchPage p : window.getPages()) {
            p.closeAllEditors(false);
        }
        return true;
    }

    private void raiseTheBar() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        IWorkbenchWindow window = configurer.getWindow();
        final Shell shell2 = window.getShell();
        final Display display = shell2.getDisplay();

        // The one-element array lets the filter below refer to the runnable, which is created
        // after the filter.
        final Runnable[] runnable = new Runnable[1];
        final Listener inactivityListener = new Listener() {

            @Override
            public void handleEvent(Event event) {
                // Every key press or mouse move on the display calls timerExec again with the same
                // runnable and a 28999 ms delay.
                display.timerExec(28999, runnable[0]);
            }
        };

        runnable[0] = new Runnable() {

            @Override
            public void run() {
                // A failed validation stops the application. A TRIAL edition keeps the filters and
                // schedules another run. Any other valid edition removes both filters, so input no
                // longer schedules the check.
                if (!AddonInfoUtil.validate()) {
                    Application.getInstance().stop();
                } else {
                    if (AddonInfoUtil.addonInfo().edition() == Addon.Edition.TRIAL) {
                        // check again in about five minutes
                        display.timerExec(289990, runnable[0]);
                    } else {
                        display.removeFilter(SWT.KeyDown, inactivityListener);
                        display.removeFilter(SWT.MouseMove, inactivityListener);
                    }
                }
            }
        };

        display.addFilter(SWT.KeyDown, inactivityListener);
        display.addFilter(SWT.MouseMove, inactivityListener);
        display.timerExec(28999, runnable[0]);
    }

    private void removeActions() {
        ActionSetRegistry registry = WorkbenchPlugin.getDefault().getActionSetRegistry();
        IActionSetDescriptor[] actionSets = registry.getActionSets();
        // Compares each registered set against every id in ACTION_SETS. On a match, it removes the
        // set's declaring extension and stops checking further ids for that set.
        for (IActionSetDescriptor actionSet : actionSets) {
            for (String element : ACTION_SETS) {
                if (actionSet.getId().equals(element)) {
                    registry.removeExtension(actionSet.getConfigurationElement().getDeclaringExtension(), new Object[] { actionSet });
                    break;
                }
            }
        }
    }

    private void showRemainingTrialDays() {
        // A negative day count shows nothing. Zero or more puts a timed reminder message on the
        // status line.
        if (AddonInfoUtil.remainingDays() < 0) {
            return;
        }
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        IActionBarConfigurer actionBarConfigurer = configurer.getActionBarConfigurer();
        IStatusLineManager statusLineManager = actionBarConfigurer.getStatusLineManager();
        StatusLineUtil.setTimedMessage(statusLineManager, AddonInfoUtil.constructReminderMessage());
    }

    public void showUnifiedToolBar(final boolean visible) {
        // Only on Cocoa; this assumes the workbench window is an ApplicationWindow with a tool bar
        // control. Other platforms ignore the call.
        if (OS.COCOA) {
            IWorkbenchWindow window = getWindowConfigurer().getWindow();
            ApplicationWindow appWindow = (ApplicationWindow) window;
            ToolBarManager tbManager = appWindow.getToolBarManager();
            Control control = tbManager.getControl();
            control.setVisible(visible);
        }
    }

    private void updateTitle() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        IWorkbenchWindow window = configurer.getWindow();
        IWorkbenchPage page = window.getActivePage();
        IWorkbenchPart part = null;
        if (page != null) {
            part = page.getActivePart();
        }
        // Skipped when both page and part are unchanged. Otherwise the property listener moves
        // from the previous part to the new one, so at most one part is watched, and then the
        // title is rebuilt.
        if ((part == lastActivePart) && (page == lastActivePage)) {
            return;
        }
        if (lastActivePart != null) {
            lastActivePart.removePropertyListener(onPartProp);
        }
        lastActivePart = part;
        lastActivePage = page;
        if (part != null) {
            part.addPropertyListener(onPartProp);
        }
        internalUpdateTitle();
    }
}
