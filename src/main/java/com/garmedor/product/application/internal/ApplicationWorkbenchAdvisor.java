/*
 * Sends exceptions from three sources through one shared IExceptionHandler: the JVM-wide default
 * uncaught-exception handler set in the static block, the workbench event loop, and the workbench
 * error status handler. The handler claims only OutOfMemoryError, which it reports through UIUtil.
 * Any other throwable goes on to the behaviour that was there before. The class is a singleton
 * that also picks the first perspective and turns off saving of workbench state.
 */
package com.garmedor.product.application.internal;

import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.ui.UIUtil;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.statushandlers.AbstractStatusHandler;
import org.eclipse.ui.statushandlers.StatusAdapter;

/**
 * Der <code>WorkbenchAdvisor</code> der Applikation.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    /**
     * Static initializers run in text order, so this instance exists before the static block
     * installs the handler that calls getInstance().
     */
    private static final ApplicationWorkbenchAdvisor instance = new ApplicationWorkbenchAdvisor();

    private AbstractStatusHandler errHandler;

    private final IExceptionHandler exHandler = new IExceptionHandler() {

        @Override
        public boolean handleException(final Throwable e) {
            // Returning true stops fallback handling; any other throwable, including null, gives
            // false and is passed on.
            if (e instanceof OutOfMemoryError) {
                UIUtil.showOutOfMemoryError();
                return true;
            }
            return false;
        }
    };

    static {
        // The previous handler is captured before it is replaced, so throwables that are not
        // claimed still reach it and not this handler again.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread
            .getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(final Thread thread, final Throwable e) {
                final IExceptionHandler exceptionHandler = getInstance().getExceptionHandler();
                if (exceptionHandler == null || !exceptionHandler.handleException(e)) {
                    if (defaultUncaughtExceptionHandler != null) {
                        defaultUncaughtExceptionHandler.uncaughtException(thread, e);
                    } else {
                        // This output is used only when no earlier default handler existed.
                        System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static ApplicationWorkbenchAdvisor getInstance() {
        return instance;
    }

    protected ApplicationWorkbenchAdvisor() {
        // singleton
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(final IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public void eventLoopException(final Throwable e) {
        final IExceptionHandler exceptionHandler = getExceptionHandler();
        if (exceptionHandler == null || !exceptionHandler.handleException(e)) {
            super.eventLoopException(e);
        }
    }

    public IExceptionHandler getExceptionHandler() {
        return exHandler;
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return DWPerspective.ID;
    }

    @Override
    public synchronized AbstractStatusHandler getWorkbenchErrorHandler() {
        // The proxy is built once under the lock and then reused. If super returns null,
        // errHandler stays null and the next call tries again.
        if (errHandler == null) {
            final AbstractStatusHandler workbenchErrorHandler = super.getWorkbenchErrorHandler();
            if (workbenchErrorHandler != null) {
                errHandler = new AbstractStatusHandlerProxy(workbenchErrorHandler) {

                    @Override
                    public void handle(final StatusAdapter statusAdapter, final int style) {
                        final IExceptionHandler exceptionHandler = ApplicationWorkbenchAdvisor.this.getExceptionHandler();
                        // Statuses without a throwable give null here, which the handler does not
                        // claim, so the wrapped handler processes them.
                        final Throwable exception = statusAdapter.getStatus().getException();
                        if (exceptionHandler == null || !exceptionHandler.handleException(exception)) {
                            super.handle(statusAdapter, style);
                        }
                    }
                };
            }
        }
        return errHandler;
    }

    @Override
    public void initialize(final IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
        // The window layout is neither saved on exit nor restored on start.
        configurer.setSaveAndRestore(false);

    }

}
