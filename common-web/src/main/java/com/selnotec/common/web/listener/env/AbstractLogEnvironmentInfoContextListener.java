package com.selnotec.common.web.listener.env;

import com.selnotec.common.CommonConst;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs information about the environment (application, Java, operating system, servlet
 * container) at INFO level when the web application starts. Subclasses supply the application
 * name and any extra entries.
 */
public abstract class AbstractLogEnvironmentInfoContextListener
    implements ServletContextListener
{
    private static final Logger log = LoggerFactory.getLogger( AbstractLogEnvironmentInfoContextListener.class );

    /**
     * Logs the environment information.
     *
     * @param sce servlet context event.
     */
    @Override
    public void contextInitialized( ServletContextEvent sce )
    {
        if ( !log.isInfoEnabled() )
        {
            return;
        }

        ServletContext servletContext = sce.getServletContext();

        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put( "Application", getApplicationName( servletContext ) );
        info.put( "Context path", servletContext.getContextPath() );
        info.put( "Server", servletContext.getServerInfo() );
        info.put( "Servlet API", servletContext.getMajorVersion() + "." + servletContext.getMinorVersion() );
        info.put( "Java version", System.getProperty( "java.version" ) );
        info.put( "Java vendor", System.getProperty( "java.vendor" ) );
        info.put( "Java home", System.getProperty( "java.home" ) );
        info.put( "Java VM", System.getProperty( "java.vm.name" ) + " " + System.getProperty( "java.vm.version" ) );
        info.put( "OS", System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) + " " + System.getProperty( "os.arch" ) );
        info.put( "Default locale", String.valueOf( Locale.getDefault() ) );
        info.put( "Default time zone", TimeZone.getDefault().getID() );
        info.put( "File encoding", System.getProperty( "file.encoding" ) );

        Map<String, String> extendedInfo = getExtendedInfo( servletContext );
        if ( extendedInfo != null )
        {
            info.putAll( extendedInfo );
        }

        StringBuilder sb = new StringBuilder( "Environment information:" );
        for ( Map.Entry<String, String> entry : info.entrySet() )
        {
            sb.append( CommonConst.NL ).append( "  " ).append( entry.getKey() ).append( ": " ).append( entry.getValue() );
        }
        log.info( sb.toString() );
    }

    /**
     * Does nothing.
     *
     * @param sce servlet context event.
     */
    @Override
    public void contextDestroyed( ServletContextEvent sce )
    {
    }

    /**
     * Returns the name of the application to log.
     *
     * @param servletContext servlet context of the application.
     * @return the application name.
     */
    protected abstract String getApplicationName( ServletContext servletContext );

    /**
     * Returns extra entries (label to value) to log after the standard ones.
     *
     * @param servletContext servlet context of the application.
     * @return extra entries, may be empty.
     */
    protected abstract Map<String, String> getExtendedInfo( ServletContext servletContext );
}
