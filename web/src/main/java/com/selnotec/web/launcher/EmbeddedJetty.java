/*
 * Launches a WAR file in an embedded Jetty server from the command line. main calls configure,
 * which parses the -w, -p and -c options into instance fields and checks the work directory system
 * property; start runs only if configure succeeds. start builds a server with one connector and
 * gets its web app context from createWebAppContext. That method reads the jetty-web.xml class
 * path resource, fills in the JDBC macros from getJettyMacros and applies the XML to the context.
 * Each failure stage ends the JVM with its own exit code.
 */
package com.selnotec.web.launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

public class EmbeddedJetty
{
  private static final String CFG_PROPERTIES_FILE_NAME = "selnotec-web.properties";

  // Java system property to specify the SelnoTec web application work directory.
  private static final String JVM_SYSTEM_PROPERTY_WORK_DIR = "selnotec-web.work.dir";

  /**
   * Default JDBC settings, overridable from the properties file in the work dir.
   * ${selnotec-web.work.dir} is expanded per run in getJettyMacros.
   */
  private static final Map<String, String> DEFAULT_JETTY_MACROS = new HashMap<>();

  /**
   * These keys are the complete set of macros: getJettyMacros only replaces values of keys already
   * in this map, so a new setting must get a default here before the properties file can override
   * it.
   */
  static
  {
    //noinspection SpellCheckingInspection
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.driverClassName", "org.h2.Driver" );
    //noinspection SpellCheckingInspection
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.url", "jdbc:h2:file:${selnotec-web.work.dir}/h2/selnotec" );
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.username", "selnotec" );
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.password", "selnotec" );
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.pool.initialSize", "1" );
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.pool.maxTotal", "10" );
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.pool.minIdle", "1" );
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.pool.maxIdle", "1" );
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.pool.maxWaitMillis", "2000" );
    //noinspection SpellCheckingInspection
    DEFAULT_JETTY_MACROS.put( "onestep.jdbc.pool.validationQuery", "select 1" );
  }

  // Error codes

  /**
   * Mapped to error 100 - Jetty setup failed.
   */
  private static final int ERROR_CODE_JETTY_SETUP_FAILED = 100;

  /**
   * Mapped to error 101 - Jetty engine start failed.
   */
  private static final int ERROR_CODE_JETTY_START_FAILED = 101;

  /**
   * Mapped to error 200 - configuration failed.
   */
  private static final int ERROR_CODE_CONFIGURATION_FAILED = 200;

  /**
   * Mapped to error 300 - application start failed.
   */
  private static final int ERROR_CODE_APPLICATION_START_FAILED = 300;

  private static final String MACRO_WORK_DIR = "selnotec-web.work.dir";

  private static final String SERVLET_CTX_INIT_PARAM_ONESTEP_MODE_FLAG = "selnotec-web.onestep.mode";

  private static final String SERVLET_CTX_INIT_PARAM_WORK_DIR = "selnotec-web.work.dir";

  private static final String NL = System.getProperty( "line.separator" );

  /**
   * Stays null until configure succeeds; createWebAppContext, getJettyMacros and the
   * started-listener all dereference it, so they depend on configure having run first.
   */
  private File workDir;

  // the defaults of the optional -c and -p options, as the launcher passes them
  private String contextPath = "/";
  /**
   * Has no default, because -w is a required option and configure cannot succeed without it.
   */
  private String war;
  private Integer port = 8080;

  // -------------------------------------------------------------------------------------------------------------------

  public static void main( String[] args )
  {
    EmbeddedJetty me = new EmbeddedJetty();

    // A false result covers help output, bad options and a missing work directory; each has
    // already printed its own message before the exit with code 200.
    if ( me.configure( args ) )
    {
      me.start();
    }
    else
    {
      System.exit( ERROR_CODE_CONFIGURATION_FAILED );
    }
  }

  // -------------------------------------------------------------------------------------------------------------------

  @SuppressWarnings( { "AccessStaticViaInstance", "Duplicates" } )
  private boolean configure( String[] args )
  {
    Options options = new Options();

    Option helpOption = new Option( "h", "help", false, "print this help" );
    helpOption.setRequired( false );
    options.addOption( helpOption );

    Option warOption = new Option( "w", "war-url", true, "WAR file URL" );
    // Because the option is required, parse throws a ParseException when -w is absent, which the
    // catch block reports along with the help text.
    warOption.setRequired( true );
    warOption.setType( String.class );
    options.addOption( warOption );

    Option portOption = new Option( "p", "port", true, "HTTP port number" );
    portOption.setRequired( false );
    portOption.setType( Number.class );
    options.addOption( portOption );

    Option contextPathOption = new Option( "c", "context-path", true, "application context path" );
    contextPathOption.setRequired( false );
    contextPathOption.setType( String.class );
    options.addOption( contextPathOption );

    CommandLineParser parser = new DefaultParser();

    try
    {
      CommandLine line = parser.parse( options, args );

      if ( line.hasOption( helpOption.getOpt() ) )
      {
        printHelp( options );
        return false;
      }

      if ( line.hasOption( warOption.getOpt() ) )
      {
        String[] values = line.getOptionValues( warOption.getOpt() );
        
        // When an option is repeated, the last occurrence wins; for example "-w a.war -w b.war"
        // deploys b.war. The -p and -c blocks below follow the same rule.
        war = values[values.length - 1];
      }

      if ( line.hasOption( portOption.getOpt() ) )
      {
        String[] values = line.getOptionValues( portOption.getOpt() );
        try
        {
          port = Integer.parseInt( values[values.length - 1] );
        }
        catch ( NumberFormatException ignore )
        {
          // Turns a non-numeric port into a ParseException, so it gets the same message-plus-help
          // handling as any other option error.
          throw new ParseException( "Invalid HTTP port number value: " + values[values.length - 1] );
        }
      }

      if ( line.hasOption( contextPathOption.getOpt() ) )
      {
        String[] values = line.getOptionValues( contextPathOption.getOpt() );
        
        contextPath = values[values.length - 1];
      }

      // The range is checked after parsing so that it covers the default as well: 8080 passes,
      // while "-p 0" or "-p 70000" is rejected here.
      if ( port < 1 || port > 65535 )
      {
        throw new ParseException( "Invalid HTTP port number value. Value must be in <1,65535> range." );
      }
      
      // Option errors are reported before the system property is checked, so a user with both
      // problems sees the option error first.
      workDir = getWorkingDirectory();
      if ( workDir == null )
      {
        return false;
      }

      return true;
    }
    catch ( ParseException ex )
    {
      // Prints the parser's message first and then the usage text, so the specific error appears
      // above the generic help.
      System.err.println();
      System.err.println( ex.getMessage() );
      printHelp( options );
      return false;
    }
  }

  // -------------------------------------------------------------------------------------------------------------------

  private WebAppContext createWebAppContext() throws Exception
  {
    WebAppContext context = new WebAppContext();
    // False lets classes packaged in the WAR take precedence over the launcher's own class path
    // when both contain a class.
    context.setParentLoaderPriority( false );

    context.setContextPath( contextPath );
    context.setWar( war );

    context.setInitParameter( SERVLET_CTX_INIT_PARAM_ONESTEP_MODE_FLAG, Boolean.TRUE.toString() );
    // Gives the web application the absolute work directory path through its servlet context init
    // parameters, next to a flag that is always set to true.
    context.setInitParameter( SERVLET_CTX_INIT_PARAM_WORK_DIR, workDir.getAbsolutePath() );

    InputStream rawJettyConfigIns = null;
    InputStream jettyWebXmlIns = null;

    try
    {
      rawJettyConfigIns = EmbeddedJetty.class.getResourceAsStream( "/jetty-web.xml" );
      // getResourceAsStream signals a missing resource by returning null, not by throwing, so the
      // check is needed here to fail with a clear message.
      if ( rawJettyConfigIns == null )
      {
        throw new RuntimeException( "Jetty web application configuration resource jetty-web.xml not found." );
      }
      // Macros are substituted into the raw XML text before it is parsed, so each value lands
      // inside jetty-web.xml, escaped as XML text.
      String jettyWebXml = IOUtils.readFully( rawJettyConfigIns, "UTF-8" );

      Map<String, String> macros = getJettyMacros();
      for ( Map.Entry<String, String> entry : macros.entrySet() )
      {
        // Ampersands are escaped before angle brackets, so the "&lt;" produced by the second
        // replace is not escaped again; for example "a<b&c" becomes "a&lt;b&amp;c". The map comes
        // fresh from getJettyMacros, so the shared defaults are left unchanged.
        entry.setValue( entry.getValue().replace( "&", "&amp;" ).replace( "<", "&lt;" ) );
      }
      MacroExpander macroExpander = new MacroExpander( macros );
      jettyWebXml = macroExpander.expandMacros( jettyWebXml );

      jettyWebXmlIns = new ByteArrayInputStream( jettyWebXml.getBytes( "UTF-8" ) );

      // Jetty parses the XML only after every macro has been replaced, so the parser sees finished
      // text with no ${...} placeholders left for the macros supplied here.
      XmlConfiguration configuration = new XmlConfiguration( jettyWebXmlIns );
      configuration.configure( context );
    }
    finally
    {
      // Both streams are closed in reverse order of opening; IOUtils.close skips null, so this
      // also works when the resource lookup failed.
      IOUtils.close( jettyWebXmlIns );
      IOUtils.close( rawJettyConfigIns );
    }

    return context;
  }

  // -------------------------------------------------------------------------------------------------------------------

  private String getApplicationUrl( Server server, String contextPath )
  {
    // Index 0 is the single connector that start installs.
    ServerConnector connector = (ServerConnector) server.getConnectors()[0];
    StringBuilder url = new StringBuilder( "http://" );
    // With no host bound, the URL uses the machine's host name and falls back to "localhost" when
    // that name cannot be resolved.
    if ( connector.getHost() == null )
    {
      try
      {
        url.append( InetAddress.getLocalHost().getHostName() );
      }
      catch ( UnknownHostException ignored )
      {
        url.append( "localhost" );
      }
    }
    else
    {
      url.append( connector.getHost() );
    }
    if ( connector.getPort() != 80 )
    {
      url.append( ':' ).append( connector.getPort() );
    }
    url.append( contextPath );
    return url.toString();
  }

  // -------------------------------------------------------------------------------------------------------------------

  private Map<String, String> getJettyMacros()
  {
    Map<String, String> result = new HashMap<>();
    // Copies the defaults into a new map so that the overrides and expansion below never change
    // the static map.
    result.putAll( DEFAULT_JETTY_MACROS );

    // check if config file exists in the working dir
    File cfgFile = new File( workDir, CFG_PROPERTIES_FILE_NAME );
    if ( cfgFile.exists() )
    {
      // probably overridden configuration, override defaults where possible
      InputStream ins = null;
      try
      {
        ins = new FileInputStream( cfgFile );
        Properties cfgProperties = new Properties();
        cfgProperties.load( ins );
        // Iterates over the defaults rather than the file, so property keys with no default are
        // ignored; only values found in the file replace defaults.
        for ( Map.Entry<String, String> entry : result.entrySet() )
        {
          String cfgValue = cfgProperties.getProperty( entry.getKey() );
          if ( cfgValue != null )
          {
            entry.setValue( cfgValue );
          }
        }
      }
      catch ( IOException e )
      {
        // A properties file that exists but cannot be read stops the launch with an unchecked
        // exception rather than quietly using the defaults.
        throw new RuntimeException( "Error reading SelnoTec web application configuraton file: " + cfgFile, e );
      }
      finally
      {
        IOUtils.close( ins );
      }
    }

    // work dir specific macros
    Map<String, String> workDirMacro = new HashMap<>();
    workDirMacro.put( MACRO_WORK_DIR, workDir.toString() );
    MacroExpander workDirMacrosExpander = new MacroExpander( workDirMacro );
    // Expansion runs after the file overrides, so overridden values may also use
    // ${selnotec-web.work.dir}. With work dir /opt/wd, the URL becomes
    // jdbc:h2:file:/opt/wd/h2/selnotec.
    for ( Map.Entry<String, String> entry : result.entrySet() )
    {
      entry.setValue( workDirMacrosExpander.expandMacros( entry.getValue() ) );
    }
    return result;
  }

  /**
   * @return working directory specific by {@value #JVM_SYSTEM_PROPERTY_WORK_DIR} system property,
   *         {@code null} otherwise
   */
  private File getWorkingDirectory()
  {
    String workDirStr = System.getProperty( JVM_SYSTEM_PROPERTY_WORK_DIR );

    if ( workDirStr == null )
    {
      printError( " Required Java system property " + JVM_SYSTEM_PROPERTY_WORK_DIR + " not set." );
      return null;
    }

    File workDir = new File( workDirStr );

    // Requires an existing directory; a path that does not exist or names a plain file gets the
    // same "does not exist" error.
    if ( workDir.exists() && workDir.isDirectory() )
    {
      return workDir;
    }

    printError( " SelnoTec web application work directory specified in Java system property " +
                JVM_SYSTEM_PROPERTY_WORK_DIR + " does not exist." );
    return null;
  }
  
  // -------------------------------------------------------------------------------------------------------------------

  private void printError( String msg )
  {
    System.err.println( "-------------------------------------------------------------------------------" );
    System.err.println( msg );
    System.err.println( "-------------------------------------------------------------------------------" );
  }

  // -------------------------------------------------------------------------------------------------------------------

  @SuppressWarnings( { "AccessStaticViaInstance", "SameParameterValue" } )
  private void printHelp( Options options )
  {
    HelpFormatter formatter = new HelpFormatter();
    formatter.setNewLine( NL );
    formatter.setWidth( 80 );
    formatter.printHelp( "java " + EmbeddedJetty.class.getName(), options, true );
  }

  // -------------------------------------------------------------------------------------------------------------------

  private void start()
  {
    final Server server = new Server();
    ServerConnector connector = new ServerConnector( server );
    // One hour idle timeout: 60 * 60 * 1000 = 3,600,000 ms.
    connector.setIdleTimeout( 60L * 60L * 1000L );
    connector.setSoLingerTime( -1 );
    connector.setPort( port );
    server.setConnectors( new Connector[]{ connector } );

    WebAppContext context = null;
    try
    {
      context = createWebAppContext();
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
      printError( " Error preparing web application context." );
      // System.exit does not return, so context below is only dereferenced after it has been
      // created successfully.
      System.exit( ERROR_CODE_JETTY_SETUP_FAILED );
    }

    context.setServer( server );
    
    System.out.println( "Deploying SelnoTec web application at context path: " + context.getContextPath() );
    server.setHandler( context );

    // The anonymous listener needs an effectively final reference, and context was reassigned
    // inside the try block.
    final WebAppContext finalContext = context;

    try
    {
      System.out.println( "Starting embedded Jetty " + Server.getVersion() + " container. Please wait..." );

      // Registered before start, so the callback runs once the server has started and can then
      // report whether the web app itself deployed.
      server.addLifeCycleListener( new AbstractLifeCycle.AbstractLifeCycleListener()
      {
        @Override
        public void lifeCycleStarted( LifeCycle event )
        {
          File logsDir = new File( workDir, "logs" );
          try
          {
            // If canonicalisation fails, the relative logs path is kept; it is used only for the
            // messages below.
            logsDir = logsDir.getCanonicalFile();
          }
          catch ( IOException ignore )
          {
          }

          // A web app that fails to deploy can leave the server started and the context
          // unavailable, so this check tells a deployment failure (exit 300) apart from a server
          // start failure (exit 101).
          if ( finalContext.isAvailable() )
          {
            String applicationUrl = getApplicationUrl( server, finalContext.getContextPath() );

            System.out.println( "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" );
            System.out.println( " EMBEDDED JETTY " + Server.getVersion() + " CONTAINER SUCCESSFULLY STARTED" );
            System.out.println();
            System.out.println( " SelnoTec web application is now up and running at: " + applicationUrl );
            System.out.println();
            System.out.println( " Please open the above URL in your browser. When asked to authenticate, use" );
            System.out.println( " the following credentials:" );
            System.out.println();
            //noinspection SpellCheckingInspection
            System.out.println( "   Username: admin" );
            //noinspection SpellCheckingInspection
            System.out.println( "   Password: admin123" );
            System.out.println();
            System.out.println( " If there are any problems, please check the application logs in: " + logsDir.getAbsolutePath() );
            System.out.println();
            System.out.println( " Press Ctrl+C to stop." );
            System.out.println( "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" );
          }
          else
          {
            Throwable t = finalContext.getUnavailableException();
            t.printStackTrace( System.err );
            printError( " SelnoTec web application failed to start." + NL +
                        " Please check the application logs in: " + logsDir.getAbsolutePath() );
            System.exit( ERROR_CODE_APPLICATION_START_FAILED );
          }
        }
      } );

      // Blocks in startServer until the server stops; exceptions thrown by start or join end up in
      // the catch below.
      startServer( server );
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
      printError( " Embedded Jetty " + Server.getVersion() + " container failed to start." + NL +
                  " Please check the application log for details." );
      System.exit( ERROR_CODE_JETTY_START_FAILED );
    }
  }

  // -------------------------------------------------------------------------------------------------------------------

  private void startServer( final Server server ) throws Exception
  {
    server.start();

    // The shutdown hook is added only after start succeeds, so Ctrl+C then stops the running
    // server through stopServer.
    Runtime.getRuntime().addShutdownHook( new Thread()
    {
      @Override
      public void run()
      {
        stopServer( server );
      }
    } );

    // Keeps the main thread alive until the server stops.
    server.join();
  }

  // -------------------------------------------------------------------------------------------------------------------

  private void stopServer( Server server )
  {
    System.out.println( "Stopping embedded Jetty " + Server.getVersion() + " container and HTTP server..." );

    // Errors during shutdown are swallowed, because the JVM is already exiting and there is
    // nothing left to recover.
    try
    {
      server.stop();
      server.join();
    }
    catch ( Exception ignore )
    {
    }
  }
}
