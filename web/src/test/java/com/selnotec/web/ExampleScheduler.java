package com.selnotec.web;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs one of the example managed applications of stubs/ (a Quartz scheduler with the
 * agent and a JMX connector server on this machine) in its own JVM, for the connection tests to reach.
 */
public class ExampleScheduler
{
  private final Process process;
  private final int port;
  private final String objectName;

  private ExampleScheduler ( Process process, int port, String objectName )
  {
    this.process = process;
    this.port = port;
    this.objectName = objectName;
  }

  /**
   * Starts the example application and waits until it is ready.
   *
   * @param app quartz2-app (Quartz 2.1.7) or quartz1-app (Quartz 1.8.6)
   * @param protocol rmi or jmxmp
   */
  public static ExampleScheduler start ( String app, String protocol )
    throws IOException
  {
    int port;
    try ( ServerSocket socket = new ServerSocket ( 0 ) )
    {
      port = socket.getLocalPort ();
    }
    File jar = new File ( "../stubs/" + app + "/target/" + app + ".jar" );
    List<String> command = new ArrayList<> ( Arrays.asList (
      new File ( System.getProperty ( "java.home" ), "bin/java" ).getPath (), "-Dselnotec.agent.work.dir=target/" + app +
      "-" + port, "-jar", jar.getAbsolutePath (), String.valueOf ( port ), protocol ) );
    Process process = new ProcessBuilder ( command ).redirectErrorStream ( true ).start ();
    BufferedReader out = new BufferedReader ( new InputStreamReader ( process.getInputStream (), StandardCharsets.UTF_8 ) );
    for ( String line; ( line = out.readLine () ) != null; )
    {
      if ( line.startsWith ( "READY " ) )
      {
        // the application's further output is not read: it goes on to the end of the stream
        new Thread ( () -> drain ( out ) ).start ();
        return new ExampleScheduler ( process, port, line.split ( " " )[2] );
      }
    }
    throw new IOException ( app + " ended before it was ready" );
  }

  private static void drain ( BufferedReader out )
  {
    try
    {
      while ( out.readLine () != null )
      {
        // discarded
      }
    }
    catch ( IOException e )
    {
      // the process ended
    }
  }

  public int getPort ()
  {
    return port;
  }

  /**
   * @return the object name of the scheduler's MBean
   */
  public String getObjectName ()
  {
    return objectName;
  }

  public void stop ()
  {
    process.destroy ();
  }
}
