package com.selnotec.core.util;

import javax.servlet.ServletContext;

/**
 * Helpers of the SelnoTec core.
 */
public final class CoreUtils
{
  /**
   * Servlet context init parameter set by the embedded Jetty (one-step installation mode).
   */
  public static final String SERVLET_CTX_INIT_PARAM_ONESTEP_MODE_FLAG = "selnotec-web.onestep.mode";

  private CoreUtils ()
  {
  }

  /**
   * @param servletContext the servlet context
   * @return true if the web application is deployed in one-step installation mode
   */
  public static boolean isOneStepModeActive ( ServletContext servletContext )
  {
    return Boolean.parseBoolean ( servletContext.getInitParameter ( SERVLET_CTX_INIT_PARAM_ONESTEP_MODE_FLAG ) );
  }
}
