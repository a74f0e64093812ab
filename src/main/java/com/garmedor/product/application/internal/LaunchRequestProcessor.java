/*
 * Serves one accepted connection on its own thread. run answers a handshake line with the
 * handshake response. It splits any other line on the separator into arguments, notes and removes
 * "-wait", and hands the rest to launchWithArguments. That method goes through GuiExecutor to
 * raise the window, then either only activates it or opens known folder and file sessions and
 * creates a comparison view for the remaining arguments. When the read loop ends, "done" is
 * written and the socket is closed.
 */
package com.garmedor.product.application.internal;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.UIUtil;
import com.deltopia.io.FileType;
import com.deltopia.io.FileUtil;
import com.deltopia.io.StreamUtil;
import com.deltopia.ui.concurrency.GuiExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchRequestProcessor extends Thread
{
  private static final Logger LOG = LoggerFactory.getLogger(LaunchRequestProcessor.class);

  /**
   * Owned by this thread and closed in run's finally block.
   */
  private final Socket clientSocket;

  LaunchRequestProcessor(Socket clientSocket)
  {
    super(LaunchRequestProcessor.class.getSimpleName());
    this.clientSocket = clientSocket;
  }

  private void launchWithArguments(final List<String> args)
  {
    if (args.size() <= 0) return;

    GuiExecutor.instance().execute(new Runnable()
    {
      @Override
      public void run()
      {
        IWorkbenchWindow window = UIUtil.getActiveWindow();

        Shell shell = window.getShell();

        if (!shell.isVisible()) shell.setVisible(true);

        shell.forceActive();

        if (args.contains(LaunchConst.ACTIVATE_APP_ON_FRONT))
        {
          if (args.size() > 1)
          {
            LOG.warn("Unused arguments when activate: " + args);
          }

          LOG.info("Activate app window");
        }
        else
        {
          UriInfo merged = null;

          // Find whether there is an argument for the merged diff
          for (int i = args.size() - 1; i >= 0; --i)
          {
            String arg = args.get(i);
            String key = Application.ARG_MERGED;
            if (arg.toLowerCase().contains(key))
            {
              int at = arg.toLowerCase().indexOf(key);
              // The trimmed text after the key is the path, resolved against the text up to and
              // including the last separator before the key, or against an empty base when there
              // is none.
              merged = new UriInfo(FileUtil.resolvePath(arg.substring(at + key.length()).trim(), arg.substring(0, arg.lastIndexOf(File.separatorChar, at) + 1)));
              args.remove(i);
            }
          }

          LaunchAdvisor.closeIntro(args, window);

          // Check if we have DirDiff to open
          IDiffDoc diffDoc = LaunchAdvisor.getSessionOfType(args, FileType.FOLDER);

          if (diffDoc != null)
          {
            LaunchAdvisor.openSession(diffDoc, args, window);
          }

          // Folder sessions are handled first; each openSession removes its keys, so
          // processCmdLineArgs below sees only what is left.
          diffDoc = LaunchAdvisor.getSessionOfType(args, FileType.FILE);

          if (diffDoc != null)
          {
            LaunchAdvisor.openSession(diffDoc, args, window);
          }

          // More comparisons to open?
          final Map<Role, UriInfo> cmdLineArgs = UriInfo.processCmdLineArgs(args);

          LOG.info("LaunchRequestProcessor.launchWithArguments()");

          UriInfoUtil.log(cmdLineArgs);

          App.instance().viewBoss().createDocView(cmdLineArgs, null, null, false, merged, false, true);
        }

        // The active shell is looked up again after the documents are opened, and is restored if
        // it was minimized.
        Shell activeShell = UIUtil.getActiveWindowShell();

        activeShell.forceActive();
        activeShell.setMinimized(false);
      }
    });
  }

  @Override
  public void run()
  {
    BufferedReader reader = null;
    PrintWriter writer = null;
    try
    {
      reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
      writer = new PrintWriter(clientSocket.getOutputStream(), true);

      String inputLine;
      // The loop ends when the client closes its side, or with the break after a request that had
      // no "-wait".
      while ((inputLine = reader.readLine()) != null)
      {
        boolean wait = false;

        if (inputLine.equals(LaunchConst.HANDSHAKE_REQUEST))
        {
          LOG.info("Read handshake request");

          writer.println(LaunchConst.HANDSHAKE_RESPONSE);
        }
        else
        {
          // "a:;:b:;:-wait:;:" gives args [a, b] with wait set; trailing empty pieces are dropped
          // by split.
          String[] paths = inputLine.trim().split(LaunchConst.PATH_SEPARATOR);

          List<String> args = new ArrayList<>();
          for (String arg : paths)
          {
            if (arg.equalsIgnoreCase(LaunchConst.ARG_WAIT))
            {
              wait = true;
            }
            else
            {
              args.add(arg);
            }
          }

          // A line holding only "-wait" leaves args empty and is just logged.
          if (args != null && !args.isEmpty())
          {
            launchWithArguments(args);

            try
            {
              // Pauses 500 ms after each launch before reading the next line or closing.
              sleep(500);
              // Without the wait argument the connection is finished after one request
              if (!wait) break;
            }
            catch (InterruptedException ex)
            {
              LOG.warn("Failed to wait files to be open", ex);
            }
          }
          else
          {
            if (LOG.isInfoEnabled()) LOG.info("No arguments passing " + clientSocket);
          }
        }
      }

      // Sent on every normal exit from the loop but not after an IOException.
      writer.println(LaunchConst.DONE);

      reader.close();
      writer.close();
    }
    catch (IOException ex)
    {
      LOG.warn("Failed make handshake " + clientSocket, ex);
    }
    finally
    {
      StreamUtil.closeSilently(clientSocket);
    }
  }
}
