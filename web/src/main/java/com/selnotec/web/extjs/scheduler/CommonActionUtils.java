/*
 * Stateless static helpers for scheduler administration actions. They format a scheduler's type
 * and version for display, read one agent configuration property by name, resolve a connection id
 * to a scheduler connection, and recognise and unwrap index filter query parse errors by looking
 * at an exception's root cause.
 */
package com.selnotec.web.extjs.scheduler;

import com.selnotec.common.CommonUtils;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.domain.convert.common.VersionConverter;
import com.selnotec.domain.model.agent.AgentConfigurationProperty;
import com.selnotec.domain.model.agent.AgentInfo;
import com.selnotec.domain.model.connection.Connection;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.Scheduler;
import com.selnotec.domain.model.scheduler.SchedulerType;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * <p>
 * This class provides common utility methods for scheduler administration actions.
 * </p>
 */
public final class CommonActionUtils
{
  private static final Logger log = LoggerFactory.getLogger(CommonActionUtils.class);

  private CommonActionUtils()
  {
  }

  public static <T extends Scheduler> String getSchedulerTypeAsString(T scheduler)
  {
    return getSchedulerTypeAsString(scheduler.getType());
  }

  public static String getSchedulerTypeAsString(SchedulerType schedulerType)
  {
    // Lower-cases with a fixed locale, then capitalises the first letter, so a value "ABC" becomes
    // "Abc" whatever the default locale is.
    return StringUtils.capitalize(schedulerType.value().toLowerCase(Locale.US));
  }

  public static <T extends Scheduler> String getSchedulerVersionAsString(T scheduler)
  {
    return VersionConverter.INSTANCE.toString(scheduler.getVersion());
  }

  public static String getJvmAgentConfigProperty(AgentInfo agentInfo,
                                                 String propertyName)
  {
    // The first property whose name matches wins, and later duplicates are ignored. Returns null
    // when no property matches.
    for (AgentConfigurationProperty prop : agentInfo.getConfiguration().getProperty())
    {
      if (prop.getName().equals(propertyName))
      {
        return prop.getValue();
      }
    }

    return null;
  }

  public static SchedulerConnection getSchedulerConnection(IConnectionManagementService connectionManagementService,
                                                           Long connectionId)
  {
    Connection connection = connectionManagementService.getConnection(connectionId);
    // An unknown id yields null, while a connection of any other type is treated as an error.
    if (connection == null)
    {
      return null;
    }

    if (connection instanceof SchedulerConnection)
    {
      return (SchedulerConnection) connection;
    }

    throw new ActionException("Unexpected connection type: " + connection.getClass().getName());
  }

  public static boolean isIndexFilterQueryParseError(Exception e)
  {
    Throwable rootCause = CommonUtils.getRootCause(e);
    String rootCauseStr = rootCause.toString();

    // Matches on the class name text in the root cause's toString, because the parser classes sit
    // under a relocated "ext." package prefix.
    return rootCauseStr.contains("ext.org.apache.lucene.queryparser.classic.TokenMgrError") ||
           rootCauseStr.contains("ext.org.apache.lucene.queryparser.classic.ParseException");
  }

  public static String getIndexFilterQueryParseErrorMessage(Exception e)
  {
    String rootCauseMessage = CommonUtils.getRootCause(e).getMessage();

    int i = rootCauseMessage.lastIndexOf("Exception: ");
    if (i == -1)
    {
      return rootCauseMessage;
    }
    else
    {
      // Adding 10 skips "Exception:" and trim drops the following space, so "x.ParseException:
      // Cannot parse" yields "Cannot parse". Using the last occurrence unwraps nested prefixes.
      return rootCauseMessage.substring(i + 10).trim();
    }
  }
}
