/*
 * Client side of a single-instance launch protocol over localhost sockets, plus static helpers
 * that the receiving side uses to open documents. isGarmeDorRunning and sendLaunchArguments both
 * go through findDestinationPort. It reads the port that LaunchRequestListener wrote to the port
 * file, confirms the port with a text handshake, caches it in foundPort, and deletes the file when
 * it can't be used. sendLaunchArguments then writes all arguments on one line. The start and stop
 * methods manage the listener thread held in launchServer for the instance that serves requests.
 */
package com.garmedor.product.application.internal;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.script.Role;
import com.deltopia.StringUtil;
import com.deltopia.io.FileType;
import com.deltopia.io.StreamUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchAdvisor
{
  private static final Logger LOG = LoggerFactory.getLogger(LaunchAdvisor.class);

  /**
   * Stays INVALID_PORT until a handshake succeeds; once set, later lookups skip the file and the
   * handshake.
   */
  private int foundPort = LaunchConst.INVALID_PORT;

  private LaunchRequestListener launchServer;

  public LaunchAdvisor()
  {
  }
  
  /**
   * Closes the intro only if at least one parsed entry is non-empty and has no error, and returns
   * false when none qualifies.
   */
  public static boolean closeIntro(List<String> files, IWorkbenchWindow window)
  {
    Map<Role, UriInfo> uriInfoMap = UriInfo.processCmdLineArgs(files);
    
    for (UriInfo uriInfo : uriInfoMap.values())
    {
      if (uriInfo.isEmpty() || uriInfo.hasError())
        continue;

      // Returns on the first usable entry, so the loop only checks that one exists.
      return closeIntro(window);
    }
    
    return false;
  }
  
  public static boolean closeIntro(IWorkbenchWindow window)
  {
    final IIntroManager introMgr = window.getWorkbench().getIntroManager();
    final IIntroPart intro = introMgr.getIntro();
    // Having no intro counts as success.
    return (intro == null) ? true : introMgr.closeIntro(intro);
  }
  
  /**
   * Scans in list order and returns the first key that maps to an open document of the given type,
   * or null.
   */
  public static IDiffDoc getSessionOfType(List<String> filesList, FileType fileType)
  {
    IDocBoss docBoss = App.instance().docBoss();
    
    for (String key : filesList)
    {
      IDiffDoc doc = docBoss.get(key);
      
      if ((doc != null) && (doc.fileType() == fileType))
        return doc;
    }
    
    return null;
  }
  
  public static void openSession(IDiffDoc diffDoc, List<String> filesList, IWorkbenchWindow window)
  {
    if (diffDoc == null || filesList.isEmpty())
      return;
    
    App.instance().viewBoss().viewDoc(diffDoc, true);
    
    // Compares by identity and removes every key that maps to the shown document, so a later
    // processCmdLineArgs call on the same list does not open it again; the list must be mutable.
    filesList.removeIf(key -> App.instance().docBoss().get(key) == diffDoc);
  }

  private int findDestinationPort()
  {
    if (foundPort != LaunchConst.INVALID_PORT)
    {
      if (LOG.isInfoEnabled()) LOG.info("Found port " + foundPort);
      return foundPort;
    }

    File portFile = LaunchRequestListener.getPortFile();
    if (!portFile.exists())
    {
      if (LOG.isInfoEnabled()) LOG.info("Port file not found: " + portFile);
      return LaunchConst.INVALID_PORT;
    }

    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(portFile));
      String line = StringUtil.makeSafe(reader.readLine()).trim();

      if (line.length() > 0)
      {
        // A non-numeric line raises NumberFormatException, which is caught below, and the file is
        // then deleted.
        int port = Integer.parseInt(line);

        if (isServerAlive(port))
        {
          foundPort = port;

          if (LOG.isInfoEnabled()) LOG.info("App found on port: " + port);

          return foundPort;
        }
        else if (LOG.isInfoEnabled()) LOG.info("No app found on port: " + port);
      }
      else
      {
        LOG.warn("No data in port file: " + portFile);
      }
    }
    catch (IOException | NumberFormatException ex)
    {
      LOG.warn("Failed to read port file: " + portFile, ex);
    }
    finally
    {
      StreamUtil.closeSilently(reader);
    }

    // The file cannot be used, lets delete it.
    portFile.delete();

    // Reached for an empty file, a read or parse failure, or a port that failed the handshake; the
    // file was just deleted, so the next lookup reports it missing.
    return LaunchConst.INVALID_PORT;
  }

  public boolean isGarmeDorRunning()
  {
    int port = findDestinationPort();
    return (port != LaunchConst.INVALID_PORT);
  }

  /**
   * Sends HANDSHAKE_REQUEST, reads one line, and returns true only if that line equals
   * HANDSHAKE_RESPONSE exactly. A refused connection or a read timeout is logged and gives false.
   */
  private boolean isServerAlive(int port)
  {
    String handshakeResponse = null;

    try
    {
      Socket socket = new Socket(LaunchConst.LOCAL_HOST, port);
      // Another program on a stale port may never answer the handshake.
      socket.setSoTimeout(5000);

      try
      {
        PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);

        try
        {
          BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

          try
          {
            writer.println(LaunchConst.HANDSHAKE_REQUEST);
            handshakeResponse = StringUtil.makeSafe(reader.readLine());
          }
          finally
          {
            StreamUtil.closeSilently(reader);
          }
        }
        finally
        {
          StreamUtil.closeSilently(writer);
        }
      }
      finally
      {
        StreamUtil.closeSilently(socket);
      }

      if (LOG.isInfoEnabled()) LOG.info("Read app response: " + handshakeResponse);

      // The response was read before the reader, writer and socket were closed, in that order, by
      // the nested finally blocks.
      return handshakeResponse.equals(LaunchConst.HANDSHAKE_RESPONSE);
    }
    catch (ConnectException ce)
    {
      // Logged without the stack trace.
      LOG.warn("Cannot connect to app on port " + port + ": " + ce.getMessage());
    }
    catch (IOException ex)
    {
      LOG.warn("Failed to communicate with app on port " + port, ex);
    }

    return false;
  }

  /**
   * For ["a.txt", "", "b.txt"] the line sent is "a.txt:;:b.txt:;:", with empty entries skipped;
   * the receiver's split drops the trailing empty piece. Nothing is read back.
   */
  private void sendLaunchArguments(int destinationPort, List<String> arguments)
  {
    if (LOG.isInfoEnabled()) LOG.info("Send launch arguments on port " + destinationPort + ": " + arguments);

    try
    {
      Socket socket = new Socket(LaunchConst.LOCAL_HOST, destinationPort);
      PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);

      if (!arguments.isEmpty())
      {
        StringBuffer sb = new StringBuffer();
        for (String arg : arguments)
        {
          if (StringUtil.isEmpty(arg)) continue;

          sb.append(arg).append(LaunchConst.PATH_SEPARATOR);
        }

        writer.println(sb);
      }
      else
      {
        // An empty argument list just asks the running instance to bring its window to the front.
        writer.println(LaunchConst.ACTIVATE_APP_ON_FRONT);
      }

      writer.close();

      socket.close();
    }
    catch (IOException ex)
    {
      LOG.error(null, ex);
    }
  }

  /**
   * Connects to Diff server on the local host and send a message containing
   * all launch arguments.
   *
   * @param arguments The launch arguments.
   */
  public void sendLaunchArguments(List<String> arguments)
  {
    int port = findDestinationPort();

    if (port != LaunchConst.INVALID_PORT)
      sendLaunchArguments(port, arguments);
    else
      LOG.warn("No destination port");
  }

  /**
   * The listener's constructor binds a port and writes the port file; if either fails, the failure
   * is logged and no listener runs.
   */
  public void startLaunchRequestListener()
  {
    try
    {
      launchServer = new LaunchRequestListener();
      launchServer.start();
    }
    catch (IOException ex)
    {
      LOG.warn("Cannot start launch server", ex);
    }
  }

  /**
   * stopListening closes the server socket, which ends the accept loop, and deletes the port file.
   */
  public void stopLaunchRequestListener()
  {
    if (launchServer != null && launchServer.isAlive())
    {
      launchServer.stopListening();
      launchServer = null;
    }
  }
}
