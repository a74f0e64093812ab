package com.garmedor.product.application.internal;

import com.deltopia.io.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server class listens on a certain port for incoming requests to launch
 * GarmeDor instance.
 */
public final class LaunchRequestListener extends Thread
{
  private static final Logger LOG = LoggerFactory.getLogger(LaunchRequestListener.class.getName());

  private static File portFile;

  private final ServerSocket serverSocket;

  static File getPortFile()
  {
    if (portFile == null)
    {
      // The port file is saved in the same location where the workspace resides
      Location location = Platform.getInstanceLocation();
      portFile = new File(location.getURL().getFile(), LaunchConst.APP_FILE_NAME);
    }
    return portFile;
  }

  LaunchRequestListener() throws IOException
  {
    super(LaunchRequestListener.class.getSimpleName());

    // Create TCP/IP server socket to listen for connection requests
    serverSocket = new ServerSocket();

    // Try a range of consecutive ports until one can be bound.
    int port = LaunchConst.STARTING_PORT;
    int maxAttempts = LaunchConst.STARTING_PORT + LaunchConst.BIND_TO_PORT_ATTEMPT_COUNT;

    while (port < maxAttempts)
    {
      try
      {
        serverSocket.bind(new InetSocketAddress(LaunchConst.LOCAL_HOST, port));
        break;
      }
      catch (IOException ex)
      {
        if (LOG.isInfoEnabled()) LOG.info("Failed to bind on port: " + port + ": " + ex);
      }
      port++;
    }

    if (!serverSocket.isBound())
    {
      throw new IOException("Could not bind to ports: " + LaunchConst.STARTING_PORT + "-" + maxAttempts);
    }

    // Save the port in the file.
    try
    {
      savePortInFile();
    }
    catch (Throwable ex)
    {
      LOG.warn("Failed to save port file: " + ex);

      stopListening();

      if (ex instanceof IOException)
      {
        throw (IOException)ex;
      }
      else
      {
        throw new IOException("Failed to save port file", ex);
      }
    }
  }

  @Override
  public void run()
  {
    while (true)
    {
      if (serverSocket.isClosed()) break;

      Socket clientSocket;

      try
      {
        // Note: this call is blocking
        clientSocket = serverSocket.accept();
      }
      catch (IOException ex)
      {
        LOG.warn("Failed to accept client connection: " + ex);

        continue;
      }

      // Create a handler object to take care of the client request.
      // Once the handler is launched, the server can listen for other 
      // potential client requests.
      new LaunchRequestProcessor(clientSocket).start();
    }
  }

  void stopListening()
  {
    if (serverSocket != null && !serverSocket.isClosed())
    {
      StreamUtil.closeSilently(serverSocket);

      File file = getPortFile();

      boolean deleted = file.delete();

      if (!deleted && file.exists())
        LOG.warn("Cannot delete port file " + file);
    }
  }

  private void savePortInFile() throws IOException
  {
    File file = getPortFile();
    Files.createDirectories(file.getParentFile().toPath());

    int port = serverSocket.getLocalPort();

    Files.write(file.toPath(),
                Collections.singletonList(Integer.toString(port)),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);

    if (LOG.isInfoEnabled()) LOG.info("Write port " + port + " to file: " + file);

    file.deleteOnExit();
  }
}
