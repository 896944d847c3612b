package com.selnotec.core.util;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;

import org.springframework.jdbc.core.JdbcTemplate;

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

  /**
   * @param table a table with the columns id and name, e.g. the folders or the entries of a tree
   * @param parentColumn the column of the parent's id
   * @param excludeIds rows not counted, e.g. the one being renamed
   * @return whether a row of the parent has the name
   */
  public static boolean containsName ( JdbcTemplate jdbcTemplate, String table, String parentColumn, Long parentId,
                                       String name, Long... excludeIds )
  {
    List<Long> ids = jdbcTemplate.queryForList ( "SELECT id FROM " + table + " WHERE " + parentColumn +
      " = ? AND name = ?", Long.class, parentId, name );
    ids.removeAll ( Arrays.asList ( excludeIds ) );
    return !ids.isEmpty ();
  }
}
