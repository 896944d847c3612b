/*
 * Supplies the application-specific values that the inherited servlet context listener asks for: a
 * fixed application name and an empty set of extra entries.
 */
package com.selnotec.web.listener;

import com.selnotec.common.web.listener.env.AbstractLogEnvironmentInfoContextListener;

import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>LogEnvironmentInfoContextListener</code> logs out the environment information on application startup.
 */
public class LogEnvironmentInfoContextListener
    extends AbstractLogEnvironmentInfoContextListener
{
  private static final Logger log =
      LoggerFactory.getLogger( LogEnvironmentInfoContextListener.class );

  /**
   * {@inheritDoc}
   */
  protected String getApplicationName( ServletContext servletContext )
  {
    // The servlet context is ignored, so every deployment reports the same name.
    return "SelnoTec";
  }

  /**
   * {@inheritDoc}
   */
  protected Map<String, String> getExtendedInfo( ServletContext servletContext )
  {
    // Collections.emptyMap() is immutable, so no extra entries are added.
    return Collections.emptyMap();
  }

}
