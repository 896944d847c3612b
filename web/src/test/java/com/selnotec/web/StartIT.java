/*
 * Runs the packaged WAR the way a user does, as a separate JVM started with java -jar, and checks
 * the exit code and printed messages when startup is refused. run builds the command, merges
 * stdout and stderr into a temporary log and stores its text in output for the assertions. It can
 * optionally pass the work dir system property.
 */
package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The start command of the executable WAR, as a user runs it.
 */
public class StartIT
{
  /**
   * Text of the last run's combined output, reassigned by every run call and passed as the message
   * of each assertion.
   */
  private String output;
  /**
   * Relative to the module directory; JUnit 4 makes a new instance per test, so the copy assigned
   * in one test does not affect the others.
   */
  private String war = "target/selnotec-web.war";

  private int run ( String workDirProperty, String... args )
    throws Exception
  {
    // The child uses the same Java installation as the test's JVM, taken from java.home.
    List<String> command = new ArrayList<> ( Arrays.asList ( System.getProperty ( "java.home" ) + "/bin/java" ) );
    // A null argument leaves the property out entirely, which is how the missing-property case is
    // produced.
    if ( workDirProperty != null )
    {
      command.add ( "-Dselnotec-web.work.dir=" + workDirProperty );
    }
    command.addAll ( Arrays.asList ( "-jar", war ) );
    command.addAll ( Arrays.asList ( args ) );
    File log = File.createTempFile ( "start", ".log" );
    // Stderr is merged into the log so that messages from both streams end up in output.
    Process process = new ProcessBuilder ( command ).redirectErrorStream ( true ).redirectOutput ( log ).start ();
    // The wait is bounded so a launcher that keeps running does not hang the build.
    if ( !process.waitFor ( 3, TimeUnit.MINUTES ) )
    {
      process.destroyForcibly ();
    }
    // The log is read only after the process has ended, so output holds everything it printed.
    output = new String ( Files.readAllBytes ( log.toPath () ), StandardCharsets.UTF_8 );
    return process.exitValue ();
  }

  @Test
  public void refusesToStartWithoutLicenceKey ()
    throws Exception
  {
    int port;
    // Binding port 0 lets the OS pick a free port; the socket is closed again so the launcher can
    // bind it.
    try ( ServerSocket socket = new ServerSocket ( 0 ) )
    {
      port = socket.getLocalPort ();
    }
    File workDir = Files.createTempDirectory ( "selnotec-web-start" ).toFile ();
    // installed under a path with a space
    File installDir = Files.createTempDirectory ( "selnotec web" ).toFile ();
    // The WAR is run from a copy inside the directory whose name contains a space.
    war = Files.copy ( new File ( war ).toPath (), new File ( installDir, "selnotec-web.war" ).toPath () ).toString ();
    // exit code 300, as the operating system reports it (modulo 256)
    assertEquals ( output, 300 & 0xFF, run ( workDir.getAbsolutePath (), "-p", String.valueOf ( port ) ) );
    assertTrue ( output, output.contains ( "SelnoTec licence key file not found" ) );
    assertTrue ( output, output.contains ( "SelnoTec web application failed to start." ) );
  }

  @Test
  public void printsUsageOnBadArguments ()
    throws Exception
  {
    File workDir = Files.createTempDirectory ( "selnotec-web-start" ).toFile ();
    // Each kind of bad input is expected to give the same exit code, 200, together with its own
    // message.
    assertEquals ( output, 200, run ( workDir.getAbsolutePath (), "-h" ) );
    assertTrue ( output, output.contains ( "usage: java com.selnotec.web.launcher.EmbeddedJetty" ) );
    assertEquals ( output, 200, run ( workDir.getAbsolutePath (), "-p", "http" ) );
    assertTrue ( output, output.contains ( "Invalid HTTP port number value: http" ) );
    assertEquals ( output, 200, run ( null ) );
    assertTrue ( output, output.contains ( "Required Java system property selnotec-web.work.dir not set." ) );
    assertEquals ( output, 200, run ( new File ( workDir, "missing" ).getAbsolutePath () ) );
    assertTrue ( output, output.contains ( "work directory specified in Java system property selnotec-web.work.dir does not exist" ) );
  }
}
