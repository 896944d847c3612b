package com.selnotec.web;

import com.selnotec.web.launcher.EmbeddedJetty;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: starts the built WAR (target/selnotec-web.war) in Jetty with a fresh work dir, behind
 * the licence check. Instead of reading a licence key, {@link TestContextInitializer} sets the Spring
 * profiles (edition, database profile) and hands the licence manager a licence built in test code.
 * Its {@link #get} and {@link #post} calls keep the cookies (the session's among them), as the
 * browser of the ExtJS client does.
 *
 * <p>From the command line (after mvn package): see README.md.</p>
 */
public class TestServer
{
  private final Server server;
  private final File workDir;
  private final Map<String, String> cookies = new LinkedHashMap<> ();
  private String location;

  private TestServer ( Server server, File workDir )
  {
    this.server = server;
    this.workDir = workDir;
  }

  /**
   * Starts the WAR.
   *
   * @param edition the product edition (LITE, STANDARD, ENTERPRISE)
   * @param dbProfile the database profile (H2, ...); other than H2 the onestep.jdbc.* settings
   *        point at the database
   * @param port the HTTP port, 0 for a free one
   * @param settings written to selnotec-web.properties in the work dir; test.* settings go to
   *        {@link TestContextInitializer}
   */
  public static TestServer start ( String edition, String dbProfile, int port, Properties settings )
    throws Exception
  {
    File workDir = Files.createTempDirectory ( "selnotec-web-test" ).toFile ();
    OutputStream outs = new FileOutputStream ( new File ( workDir, "selnotec-web.properties" ) );
    try
    {
      settings.store ( outs, null );
    }
    finally
    {
      outs.close ();
    }

    // the application log goes to the work dir's logs, as under the launcher
    System.setProperty ( "selnotec-web.work.dir", workDir.getAbsolutePath () );

    Server server = new Server ();
    ServerConnector connector = new ServerConnector ( server );
    connector.setHost ( "127.0.0.1" );
    connector.setPort ( port );
    server.addConnector ( connector );

    // the web application context as the launcher's EmbeddedJetty builds it from its options (the
    // WAR; the default context path) and the work dir: one-step mode and work dir init parameters,
    // jetty-web.xml with the onestep.jdbc.* macros of the work dir
    EmbeddedJetty embeddedJetty = new EmbeddedJetty ();
    Method configure = EmbeddedJetty.class.getDeclaredMethod ( "configure", String[].class );
    configure.setAccessible ( true );
    if ( !(Boolean) configure.invoke ( embeddedJetty, (Object) new String[] { "-w", new File ( "target/selnotec-web.war" )
      .getAbsolutePath () } ) )
    {
      throw new IllegalStateException ( "EmbeddedJetty refused its options" );
    }
    Method createWebAppContext = EmbeddedJetty.class.getDeclaredMethod ( "createWebAppContext" );
    createWebAppContext.setAccessible ( true );
    WebAppContext context = (WebAppContext) createWebAppContext.invoke ( embeddedJetty );

    context.setExtraClasspath ( new File ( "target/test-classes" ).getAbsolutePath () );
    context.setOverrideDescriptor ( new File ( "target/test-classes/override-web.xml" ).getAbsolutePath () );
    context.setInitParameter ( TestContextInitializer.INIT_PARAM_EDITION, edition );
    context.setInitParameter ( TestContextInitializer.INIT_PARAM_DB_PROFILE, dbProfile );
    for ( String key : settings.stringPropertyNames () )
    {
      if ( key.startsWith ( "test." ) )
      {
        context.setInitParameter ( key, settings.getProperty ( key ) );
      }
    }
    context.setThrowUnavailableOnStartupException ( true );

    server.setHandler ( context );
    server.start ();
    return new TestServer ( server, workDir );
  }

  public int getPort ()
  {
    return ( (ServerConnector) server.getConnectors ()[0] ).getLocalPort ();
  }

  public File getWorkDir ()
  {
    return workDir;
  }

  /**
   * GET of a path (with query) of the application; answers the body, also of an error status.
   */
  public String get ( String path )
    throws IOException
  {
    return send ( "GET", path, null );
  }

  /**
   * GET of a path of the application that redirects; answers the redirect's location.
   */
  public String getRedirect ( String path )
    throws IOException
  {
    get ( path );
    return location;
  }

  /**
   * POST of form parameters (name, value, name, value, ...) to a path of the application.
   */
  public String post ( String path, String... params )
    throws IOException
  {
    StringBuilder form = new StringBuilder ();
    for ( int i = 0; i < params.length; i += 2 )
    {
      form.append ( i == 0 ? "" : "&" ).append ( URLEncoder.encode ( params[i], "UTF-8" ) ).append ( '=' )
          .append ( URLEncoder.encode ( params[i + 1], "UTF-8" ) );
    }
    return send ( "POST", path, form.toString () );
  }

  /**
   * POST of an event with form parameters to an action, as the ExtJS client calls it; answers the
   * JSON.
   */
  public JsonNode call ( String action, String event, String... params )
    throws IOException
  {
    String[] eventParams = new String[params.length + 2];
    eventParams[0] = "_eventName";
    eventParams[1] = event;
    System.arraycopy ( params, 0, eventParams, 2, params.length );
    return new ObjectMapper ().readTree ( post ( action, eventParams ) );
  }

  /**
   * Forgets the cookies: the next call starts a new session.
   */
  public void newSession ()
  {
    cookies.clear ();
  }

  private String send ( String method, String path, String form )
    throws IOException
  {
    HttpURLConnection con = (HttpURLConnection) new URL ( "http://127.0.0.1:" + getPort () + path ).openConnection ();
    con.setRequestMethod ( method );
    con.setInstanceFollowRedirects ( false );
    StringBuilder cookieHeader = new StringBuilder ();
    for ( Map.Entry<String, String> cookie : cookies.entrySet () )
    {
      cookieHeader.append ( cookieHeader.length () == 0 ? "" : "; " ).append ( cookie.getKey () ).append ( '=' )
                  .append ( cookie.getValue () );
    }
    if ( cookieHeader.length () > 0 )
    {
      con.setRequestProperty ( "Cookie", cookieHeader.toString () );
    }
    if ( form != null )
    {
      con.setDoOutput ( true );
      con.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
      con.getOutputStream ().write ( form.getBytes ( StandardCharsets.UTF_8 ) );
    }
    location = con.getHeaderField ( "Location" );
    List<String> setCookies = con.getHeaderFields ().get ( "Set-Cookie" );
    for ( String setCookie : setCookies == null ? Collections.<String>emptyList () : setCookies )
    {
      String[] cookie = setCookie.split ( ";" )[0].split ( "=", 2 );
      cookies.put ( cookie[0], cookie[1] );
    }
    InputStream body = con.getResponseCode () < 400 ? con.getInputStream () : con.getErrorStream ();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    if ( body != null )
    {
      byte[] buffer = new byte[4096];
      for ( int n; ( n = body.read ( buffer ) ) != -1; )
      {
        bytes.write ( buffer, 0, n );
      }
      body.close ();
    }
    return new String ( bytes.toByteArray (), StandardCharsets.UTF_8 );
  }

  public void stop ()
    throws Exception
  {
    server.stop ();
  }

  /**
   * Runs the WAR until stopped: arguments edition (default STANDARD), database profile (default
   * H2), port (default 8080); settings from the system properties named like the settings.
   */
  public static void main ( String[] args )
    throws Exception
  {
    Properties settings = new Properties ();
    for ( String key : System.getProperties ().stringPropertyNames () )
    {
      if ( key.startsWith ( "onestep." ) || key.startsWith ( "mode." ) || key.startsWith ( "html." ) ||
           key.startsWith ( "app." ) || key.startsWith ( "test." ) )
      {
        settings.setProperty ( key, System.getProperty ( key ) );
      }
    }
    TestServer testServer = start ( args.length > 0 ? args[0] : "STANDARD", args.length > 1 ? args[1] : "H2",
                                    args.length > 2 ? Integer.parseInt ( args[2] ) : 8080, settings );
    System.out.println ( "SelnoTec web application (test licence) at http://127.0.0.1:" + testServer.getPort () +
                           "/ work dir " + testServer.getWorkDir () );
    testServer.server.join ();
  }
}
