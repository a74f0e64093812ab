/*
 * Starts the application and turns its command-line arguments into opened comparisons. On start it
 * checks for an already running instance and, unless -mi is given, forwards the resource arguments
 * to it and exits. Otherwise it creates the display, adds key and selection filters, and runs the
 * workbench until it closes. The static argument readers re-read the platform arguments on each
 * call. getResourceArgs also sets the shared noMru flag, so it must run before openResources reads
 * that flag.
 */
package com.garmedor.product.application.internal;

import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.IPersistable;
import com.garmedor.Pre;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.StateBoss;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.script.Role;
import com.garmedor.ui.AppWindowLayout;
import com.garmedor.ui.MenuCombo;
import com.garmedor.ui.UIUtil;
import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;
import com.deltopia.io.FileUtil;
import com.deltopia.ui.swt.KeyUtil;
import com.deltopia.ui.swt.Win32MouseWheelFilter;
import com.deltopia.util.OS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application implements IApplication
{
	public static final String ARG_MERGED = "-merged=";
	private static final String ARG_MI = "-mi";
	public static final String ARG_NO_MRU = "-nomru";
	private static final String ARG_PWD = "-pwd=";
	public static final String ARG_SCRIPT = "-script=";
	private static final String ARG_SHOW_LOCATION = "-showlocation";
	public static final String ARG_TITLE_0 = "-title0=";
	public static final String ARG_TITLE_1 = "-title1=";
	public static final String ARG_TITLE_2 = "-title2=";
	private static final int ASFW_ANY = -1;
	private static Application instance;
	private static final Logger LOG = LoggerFactory.getLogger( Application.class );
	/**
	 * Set only as a side effect of getResourceArgs seeing -nomru; never reset.
	 */
	private static boolean noMru = false;
	/**
	 * @return the string <b>after</b> the arg prefix, <code>null</code> if no such string,
	 * or the empty string if there is a value but it is empty.
	 */

	public static String
		_getArgValue( String arg, String prefix )
	{
		// The prefix may appear anywhere in the argument, not only at its start.
		int prefixPos = arg.indexOf( prefix );
		if( prefixPos != -1 )
		{
			int valueStart = prefixPos + prefix.length();
			int posQuoteOpen = arg.indexOf( '"' );
			// The value counts as quoted when the first quote lies within two characters after the
			// prefix. For -title1="My File" the prefix ends at 8 and the quote is at 8, so the
			// value read is My File.
			boolean isQuoted = posQuoteOpen != -1 & posQuoteOpen <= valueStart + 2;
			int i;
			int l = arg.length();
			// A trailing newline is left out of the value.
			if( arg.charAt( l - 1 ) == '\n' ) --l;
			if( isQuoted )
			{
				i = posQuoteOpen + 1;
				int posQuoteClose = arg.indexOf( '"', i );
				assert posQuoteClose < l : "Missing closing quotes.";
				l = posQuoteClose;
			}
			else
			{
				i = valueStart;
				// An unquoted value ends at the first space after its first character. For
				// "-pwd=/tmp x" this gives "/tmp".
				int posNoSpaces = arg.indexOf( " ", valueStart + 1 );
				if( posNoSpaces != -1 ) l = posNoSpaces;
			}

			return ( l > i ? arg.substring( i, l ) : "" );
		}

		return null;
	}

	private static String[]
		getAppArgs()
	{
		// On OS X an exact -showlocation argument is removed, in any letter case; every other
		// argument is kept in order.
		String[] allArgs = Platform.getApplicationArgs();
		List< String > appArgs = new ArrayList< String >( allArgs.length );
		for( String s : allArgs )
		{
			//-showlocation is dropped on OS X
			if( OS.OSX )
			{
				// The length test rules out most arguments before the case-insensitive comparison.
				if( s.length() == ARG_SHOW_LOCATION.length()
						&& s.equalsIgnoreCase( ARG_SHOW_LOCATION ) ) continue;
			}
			appArgs.add( s );
		}
		return appArgs.toArray( new String[ appArgs.size() ] );
	}

	/**
	 * @param arg -xyz=<value\>
	 * @return the <value\> part of an argument
	 */

	public static String
		getArgValue( String arg, String prefix )
	{
		assert arg.toLowerCase().startsWith( prefix );
		// Callers compare lower-cased text against the prefix, so the prefix matches in any case,
		// while the value keeps its original case.
		return arg.substring( prefix.length(), arg.length() );
	}

	public static Application
		getInstance()
	{
		return instance;
	}

	public static UriInfo
		getMergedArg()
	{
		// Only the first -merged= argument counts, and its path is resolved against the -pwd=
		// directory.
		String[] appArgs = getAppArgs();
		for( String arg : appArgs )
		{
			String argLo = arg.toLowerCase();
			if( argLo.startsWith( ARG_MERGED ) )
			{
				//We need an absolute path
				String mergedPath = FileUtil.resolvePath( getArgValue( arg, ARG_MERGED ),
						getPwdArg() );
				return new UriInfo( mergedPath, FileType.FILE );
			}
		}
		return null;
	}

	/**
	 * @return current working directory for user, empty if not present.
	 */

	public static String
		getPwdArg()
	{
		String[] appArgs = getAppArgs();
		for( String arg : appArgs )
		{
			String argLo = arg.toLowerCase();
			// The first -pwd= argument wins, and its value is returned as typed.
			if( argLo.startsWith( ARG_PWD ) ) return getArgValue( arg, ARG_PWD );
		}
		return "";
	}

	public static List< String >
		getResourceArgs()
	{
		return getResourceArgs( getAppArgs(), false );
	}

	/**
	 * @param includePaths if <code>true</code> the -merged= arguments are added to the resources list,
	 * else they are skipped.
	 * @return possibly empty list of resource strings passed, resolved against the working directory
	 */

	private static List< String >
		getResourceArgs( String[] appArgs, boolean includePaths )
	{
		List< String > strArgs = new LinkedList< String >();
		for( String arg : appArgs )
		{
			if( arg.isEmpty() ) continue;
			String argLo = arg.toLowerCase();
			if( argLo.equals( ARG_MI ) )
				continue;
			else if( argLo.equals( ARG_NO_MRU ) )
			{
				// -nomru is neither skipped nor added: setting the flag ends the branch chain, so
				// it never enters the list.
				noMru = true;
			}
			else if( !includePaths && argLo.startsWith( ARG_MERGED ) )
				continue;
			else if( argLo.startsWith( ARG_PWD ) || argLo.startsWith( ARG_TITLE_1 )
					|| argLo.startsWith( ARG_TITLE_2 ) || argLo.startsWith( ARG_TITLE_0 ) || argLo.startsWith( ARG_SCRIPT ) )
				continue;
			else
			{
				// getPwdArg re-reads all arguments for each resource.
				strArgs.add( FileUtil.resolvePath( arg, getPwdArg() ) );
			}
		}
		return strArgs;
	}

	/**
	 * @return the script that is passed to the delta walker for execution, or the empty string
	 * if no script file is passed.
	 */

	public static String
		getScriptArg()
	{
		String[] appArgs = getAppArgs();
		for( String arg : appArgs )
		{
			String argLo = arg.toLowerCase();
			if( argLo.startsWith( ARG_SCRIPT ) )
			{
				return getArgValue( arg, ARG_SCRIPT );
			}
		}
		return "";
	}

	/**
	 * @return titles passed to application, always of length Role.count()
	 */

	public static String[]
		getTitleArgs()
	{
		String appArgs[] = getAppArgs();
		// Entries with no matching argument stay null. A later argument for the same role replaces
		// an earlier one.
		String titles[] = new String[ Role.count() ];

		for( int i = 0; i < appArgs.length; i++ )
		{
			String arg = appArgs[ i ].toLowerCase();
			if( arg.startsWith( ARG_TITLE_1 ) )
			{
				titles[ Role.ONE.toInt() ] = getArgValue( appArgs[ i ], ARG_TITLE_1 );
			}
			else if( arg.startsWith( ARG_TITLE_2 ) )
			{
				titles[ Role.TWO.toInt() ] = getArgValue( appArgs[ i ], ARG_TITLE_2 );
			}
			else if( arg.startsWith( ARG_TITLE_0 ) )
			{
				titles[ Role.REF.toInt() ] = getArgValue( appArgs[ i ], ARG_TITLE_0 );
			}
		}

		return titles;
	}

	static boolean
		hasArg( String argValueLo )
	{
		// Reads the unfiltered platform arguments, so -showlocation is found here even on OS X.
		// The caller must pass lower case, because each argument is lower-cased before comparison.
		String[] appArgs = Platform.getApplicationArgs();
		for( String value : appArgs )
		{
			if( value.length() == argValueLo.length() && value.toLowerCase().equals( argValueLo ) ) return true;
		}
		return false;
	}

	private static void
		installStateMaskFix( Display display )
	{
		//tracks the pressed modifier keys and passes them on to selected widgets
		Listener modifierListener = new Listener()
		{
			// Bit set of MOD1 to MOD3 currently held, kept between events by this listener.
			private int modifier;

			@Override
			public void handleEvent( Event e )
			{
				switch( e.type )
				{
					case SWT.KeyDown:
					{
						if( KeyUtil.hasKey( e, SWT.MOD1 ) || KeyUtil.hasMask( e, SWT.MOD1 ) )
						{
							modifier |= SWT.MOD1;
						}
						if( KeyUtil.hasKey( e, SWT.MOD2 ) || KeyUtil.hasMask( e, SWT.MOD2 ) )
						{
							modifier |= SWT.MOD2;
						}
						if( KeyUtil.hasKey( e, SWT.MOD3 ) || KeyUtil.hasMask( e, SWT.MOD3 ) )
						{
							modifier |= SWT.MOD3;
						}
						break;
					}
					case SWT.KeyUp:
					{
						// A modifier is cleared when it is the key released, or when the event's
						// mask no longer holds it.
						if( e.keyCode == SWT.MOD1 || !KeyUtil.hasMask( e, SWT.MOD1 ) )
						{
							modifier &= ~SWT.MOD1;
						}
						if( e.keyCode == SWT.MOD2 || !KeyUtil.hasMask( e, SWT.MOD2 ) )
						{
							modifier &= ~SWT.MOD2;
						}
						if( e.keyCode == SWT.MOD3 || !KeyUtil.hasMask( e, SWT.MOD3 ) )
						{
							modifier &= ~SWT.MOD3;
						}
						break;
					}
					case SWT.Selection:
					{
						if( e.widget instanceof MenuCombo )
						{
							// A MenuCombo is only ever given MOD1, never the other modifiers.
							if( KeyUtil.hasMask( modifier, SWT.MOD1 ) || KeyUtil.hasMask( e, SWT.MOD1 ) )
							{
								KeyUtil.setModifier( e.widget, SWT.MOD1 );
							}
						}
						else if( e.widget instanceof ToolItem || e.widget instanceof MenuItem )
						{
							// A ToolItem or MenuItem gets the full tracked set, but only when MOD1
							// or MOD2 is among it.
							if( KeyUtil.hasMask( modifier, SWT.MOD1 ) || KeyUtil.hasMask( modifier, SWT.MOD2 )
									|| KeyUtil.hasMask( modifier, SWT.MOD1 | SWT.MOD2 ) )
							{
								KeyUtil.setModifier( e.widget, modifier );
							}
						}

						break;
					}
				}
			}
		};

		// Display filters receive these events before the target widgets do, so the tracked state
		// is up to date at selection time.
		display.addFilter( SWT.KeyDown, modifierListener );
		display.addFilter( SWT.KeyUp, modifierListener );
		display.addFilter( SWT.Selection, modifierListener );
	}

	private LaunchAdvisor launchAdvisor;

	public Application()
	{
		// getInstance returns the most recently constructed application, or null before any
		// exists.
		instance = this;
	}

	void
		openResources( List< String > resourceArgs )
	{
		IApp app = App.instance();
		boolean hasMultipleWindows = PlatformUI.getWorkbench().getWorkbenchWindowCount() > 1;
		IWorkbenchWindow activeWindow = UIUtil.getActiveWindow();
		// A folder session is opened before a file session; both may open for the same arguments.
		IDiffDoc folderSession = LaunchAdvisor.getSessionOfType( resourceArgs, FileType.FOLDER );
		if( folderSession != null )
		{
			LaunchAdvisor.openSession( folderSession, resourceArgs, activeWindow );
		}
		IDiffDoc fileSession = LaunchAdvisor.getSessionOfType( resourceArgs, FileType.FILE );
		if( fileSession != null )
		{
			LaunchAdvisor.openSession( fileSession, resourceArgs, activeWindow );
		}

		if( fileSession == null && folderSession == null )
		{
			//No resources are opened if more than one window is open
			Map< Role, UriInfo > uris = ( hasMultipleWindows ? Collections.< Role, UriInfo > emptyMap() : UriInfo
					.processCmdLineArgs( resourceArgs ) );
			if( LOG.isInfoEnabled() )
			{
				LOG.info( "Opening command line resources: " );
				UriInfoUtil.log( uris );
			}
			IViewBoss viewBoss = app.viewBoss();
			if( !uris.isEmpty() )
			{
				UriInfoUtil.addTitles( uris, getTitleArgs() );
				viewBoss.createDocView( uris, null, null, false, getMergedArg(), false, true );
			}
			else
			{
				// Recent documents are restored only with one window, the launch preference on,
				// and no -nomru argument.
				boolean createDefaultViews = !hasMultipleWindows
						&& PrefUtil.getPrefStore().getBoolean( PrefKey.C_LAUNCH_MRU.toString() )
						&& !noMru;

				if( createDefaultViews )
				{
					IDocBoss docBoss = app.docBoss();

					// Each set is walked in descending order: files first, then folders, then
					// scripts.
					for( IDiffDoc doc : docBoss.getAll( FileType.FILE, true ).descendingSet() )
					{
						app.viewBoss().viewDoc( doc, false );
					}

					for( IDiffDoc doc : docBoss.getAll( FileType.FOLDER, true ).descendingSet() )
					{
						app.viewBoss().viewDoc( doc, false );
					}

					IScriptBoss scriptBoss = app.scriptBoss();
					for( IScriptDoc doc : scriptBoss.scriptDocs().descendingSet() )
					{
						if( doc.getHasOpenView() )
						{
							( ( IPersistable ) doc ).doLoad( null, null );
							scriptBoss.viewDoc( doc, false );
						}
					}
				}

				boolean noCompareView = UIUtil.getCompareViews( activeWindow ).isEmpty();
				boolean noCompareEditor = UIUtil.getCompareEditors( activeWindow ).isEmpty();
				boolean noScriptEditor = UIUtil.getScriptEditors( activeWindow ).isEmpty();
				boolean noIntro = activeWindow.getWorkbench().getIntroManager().getIntro() == null;

				AppWindowLayout aw = app.stateBoss().appWindowLayout();
				// A saved layout takes effect only when stored window bounds exist. A previously
				// shown intro takes priority over reopening empty editors.
				if( !aw.getAppWindowBounds().isEmpty() )
				{
					if( noIntro && aw.hasIntro )
					{
						activeWindow.getWorkbench().getIntroManager().showIntro( activeWindow, false );
					}
					else
					{
						if( noCompareEditor && aw.hasEmptyCompareEditor ) app.viewBoss().openCompareEditor(
								ContentType.TEXT ); //only for text

						if( noCompareView && aw.hasEmptyCompareView ) app.viewBoss().showCompareView( null, null );

						if( noScriptEditor && aw.hasEmptyScriptEditor ) app.scriptBoss().openScript( null, false );
					}
				}
				noCompareView = UIUtil.getCompareViews( activeWindow ).isEmpty();
				noCompareEditor = UIUtil.getCompareEditors( activeWindow ).isEmpty();
				noIntro = activeWindow.getWorkbench().getIntroManager().getIntro() == null;
				if( noCompareView && noCompareEditor && noIntro )
				{
					// When nothing is open after all of the above, a text compare editor opens
					// only if this state check holds.
					if( StateBoss.is( Pre.V_1993 ) )
					{
						app.viewBoss().openCompareEditor( ContentType.TEXT );
					}
				}

			}
		}
	}

	@Override
	public Object
		start( IApplicationContext context ) throws Exception
	{
		launchAdvisor = new LaunchAdvisor();
		boolean hasMi = false;

		if( LOG.isInfoEnabled() )
		{
			for( String s : Platform.getApplicationArgs() )
			{
				LOG.info( "ARG: " + s );
			}
		}
		String[] appArgs = getAppArgs();
		for( String s : appArgs )
		{
			// Unlike the other arguments, -mi matches only in exact lower case.
			if( s.length() == ARG_MI.length() && s.equals( ARG_MI ) )
			{
				hasMi = true;
				break;
			}
		}

		//always create a new application if -mi is supplied
		if( !hasMi && launchAdvisor.isGarmeDorRunning() )
		{
			// -merged= arguments are forwarded too, so the running instance sees the full request.
			List< String > resourceArgs = getResourceArgs( appArgs, true );
			if( LOG.isInfoEnabled() )
			{
				LOG.info( "Application already launched. Pass arguments: " + resourceArgs );
			}

			launchAdvisor.sendLaunchArguments( resourceArgs );
			return IApplication.EXIT_OK;
		}

		LOG.info( "Application is launching" );
		final Display display = PlatformUI.createDisplay();
		// Saves application state whenever the display closes.
		final Listener save = new Listener()
			{
				@Override
				public void handleEvent( Event event )
				{
					App.instance().stateBoss().saveState();
				}

			};

		display.addListener( SWT.Close, save );

		UIUtil.enableDialogHelp();

		try
		{
			// A failed add-on check exits normally; the finally block still disposes the display.
			if( !AddonInfoUtil.validate() ) return IApplication.EXIT_OK;
			launchAdvisor.startLaunchRequestListener();

			installStateMaskFix( display );

			if( OS.WIN )
			{
				new Win32MouseWheelFilter( display );
			}
			int returnCode = PlatformUI.createAndRunWorkbench( display, ApplicationWorkbenchAdvisor.getInstance() );
			// A workbench restart request is mapped to the application restart code; every other
			// result exits normally.
			if( returnCode == PlatformUI.RETURN_RESTART ) return IApplication.EXIT_RESTART;
			return IApplication.EXIT_OK;
		}
		finally
		{
			if( !display.isDisposed() )
			{
				// The save listener is detached before the display is disposed.
				display.removeListener( SWT.Close, save );
				display.dispose();
			}

		}
	}

	@Override
	public void
		stop()
	{
		if( launchAdvisor != null )
		{
			launchAdvisor.stopLaunchRequestListener();
			// Clearing the reference makes a second stop skip the listener shutdown.
			launchAdvisor = null;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if( workbench == null ) return;
		final Display display = workbench.getDisplay();
		display.syncExec( new Runnable()
			{
				@Override
				public void run()
				{
					// Disposal is checked again inside the runnable, since the display may already
					// be disposed by the time it runs on the UI thread.
					if( !display.isDisposed() ) workbench.close();
				}
			} );
	}

}
