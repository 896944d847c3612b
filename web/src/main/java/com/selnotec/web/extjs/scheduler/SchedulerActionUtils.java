package com.selnotec.web.extjs.scheduler;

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
 * Scheduler action utility methods.
 */
public final class SchedulerActionUtils
{
  /**
   * Class logger.
   */
  private static final Logger log = LoggerFactory.getLogger( SchedulerActionUtils.class );

  /**
   * Static helpers only; the private constructor prevents instantiation.
   */
  private SchedulerActionUtils()
  {
    // empty
  }

  /**
   * Retrieves the specified configuration property from the JVM agent info.
   *
   * @param agentInfo agent info
   * @param propertyName property name
   *
   * @return property value; {@code null} if a property with the given name does not exist
   */
  public static String getJvmAgentConfigProperty( AgentInfo agentInfo, String propertyName )
  {
    // Scans the properties in order and returns the first match, so when names are duplicated the
    // earliest property wins.
    for ( AgentConfigurationProperty prop : agentInfo.getConfiguration().getProperty() )
    {
      // A null propertyName never matches here, so the method returns null for it.
      if ( prop.getName().equals( propertyName ) )
      {
        return prop.getValue();
      }
    }

    // Also reached when the configuration has no properties at all.
    return null;
  }

  /**
   * Returns the scheduler connection with the specified ID.
   *
   * @param connectionManagementService connection management service
   * @param connectionId connection ID
   * @return found scheduler connection; {@code null} if there is no connection with the specified ID
   * @throws ActionException if the connection with the specified ID is not a scheduler connection
   */
  public static SchedulerConnection getSchedulerConnection( IConnectionManagementService connectionManagementService,
                                                            Long connectionId )
  {
    // A missing connection gives null rather than an exception, so callers can report a
    // "connectionNotFound" error with the ID.
    Connection connection = connectionManagementService.getConnection( connectionId );
    if ( connection == null )
    {
      return null;
    }

    if ( connection instanceof SchedulerConnection )
    {
      return (SchedulerConnection) connection;
    }

    // An existing connection of another type is treated as an error rather than as not found, so
    // callers never get a non-scheduler connection back.
    throw new ActionException( "Unexpected connection type: " + connection.getClass().getName() );
  }

  /**
   * Returns the string representation of the specified scheduler's type.
   *
   * @param scheduler scheduler
   * @return string representation of the specified scheduler's type
   */
  public static <T extends Scheduler> String getSchedulerTypeAsString( T scheduler )
  {
    return getSchedulerTypeAsString( scheduler.getType() );
  }

  /**
   * Returns the string representation of the specified scheduler type.
   *
   * @param schedulerType scheduler type
   * @return string representation of the specified scheduler's type
   */
  public static String getSchedulerTypeAsString( SchedulerType schedulerType )
  {
    // Lower-casing uses Locale.US so the result does not depend on the server's default locale.
    // For example, a value "QUARTZ" becomes "Quartz".
    return StringUtils.capitalize( schedulerType.value().toLowerCase( Locale.US ) );
  }

  /**
   * Returns the string representation of the specified scheduler's version.
   *
   * @param scheduler scheduler
   * @return string representation of the specified scheduler's version
   */
  public static <T extends Scheduler> String getSchedulerVersionAsString( T scheduler )
  {
    return VersionConverter.INSTANCE.toString( scheduler.getVersion() );
  }
}
