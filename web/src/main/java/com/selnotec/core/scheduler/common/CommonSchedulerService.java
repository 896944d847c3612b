/*
 * Reads and controls Quartz schedulers through their JMX MBeans. Each call opens the remote
 * service through RemoteJmxConnector.execute, with a callback that works on the
 * MBeanServerConnection. Reads go through getQuartzScheduler, which fetches a fixed set of
 * attributes and maps them to a QuartzScheduler with version and status. Start, stop and pause
 * invoke an MBean operation and then add an audit trail entry, so auditTrailService must be set
 * before they are called. A missing MBean becomes a ServiceException, and a malformed object name
 * becomes an IllegalArgumentException before any connection is made.
 */
package com.selnotec.core.scheduler.common;

import com.selnotec.core.ServiceException;
import com.selnotec.core.audit.IAuditTrailService;
import com.selnotec.domain.convert.common.VersionConverter;
import com.selnotec.domain.model.audit.AuditTrailEntryCategory;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.jmx.Authentication;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.SchedulerStatus;
import com.selnotec.domain.model.scheduler.SchedulerType;
import com.selnotec.domain.model.scheduler.quartz.QuartzScheduler;
import com.selnotec.jmx_connector.JmxServiceUrlUtils;
import com.selnotec.jmx_connector.RemoteJmxConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * {@link ICommonSchedulerService} over Quartz's own QuartzSchedulerMBean (exported with
 * org.quartz.scheduler.jmx.export=true), Quartz being the only scheduler type. The attributes and
 * the start, shutdown and standby operations used here are the same in Quartz 1.8 and 2.x.
 */
public class CommonSchedulerService
  implements ICommonSchedulerService
{
  /**
   * The wildcard lets queryNames return every QuartzScheduler MBean in the quartz domain, whatever
   * its other key properties.
   */
  private static final String QUARTZ_SCHEDULER_QUERY = "quartz:type=QuartzScheduler,*";

  /**
   * All of these are fetched in one call, and getQuartzScheduler reads and casts each by name, so
   * a name added here must also be read there.
   */
  private static final String[] QUARTZ_SCHEDULER_ATTRIBUTES = { "SchedulerName", "SchedulerInstanceId", "Version",
                                                                "Shutdown", "StandbyMode", "ThreadPoolClassName",
                                                                "ThreadPoolSize", "JobStoreClassName" };

  /**
   * Only start, stop and pause use this; the read methods and blankAuthPassword work without it.
   */
  private IAuditTrailService auditTrailService;

  public void setAuditTrailService ( IAuditTrailService auditTrailService )
  {
    this.auditTrailService = auditTrailService;
  }

  @Override
  public QuartzScheduler getScheduler ( SchedulerConnection connection )
  {
    ObjectName objectName = toObjectName ( connection.getSchedulerObjectName () );
    return RemoteJmxConnector.execute ( connection.getRemoteJmxService (), c -> getQuartzScheduler ( c, objectName ) );
  }

  @Override
  public List<QuartzScheduler> getSchedulers ( SchedulerType schedulerType, RemoteJmxService remoteJmxService )
  {
    ObjectName query = toObjectName ( QUARTZ_SCHEDULER_QUERY );
    return RemoteJmxConnector.execute ( remoteJmxService, c ->
    {
      List<QuartzScheduler> schedulers = new ArrayList<> ();
      // The TreeSet sorts the names in the natural order of ObjectName, so the list comes back in
      // object-name order rather than in the server's set order.
      for ( ObjectName objectName : new TreeSet<> ( c.queryNames ( query, null ) ) )
      {
        schedulers.add ( getQuartzScheduler ( c, objectName ) );
      }
      return schedulers;
    } );
  }

  @Override
  public void startScheduler ( SchedulerConnection connection )
  {
    invoke ( connection, "start" );
    // The entry is written only after invoke returns, so a scheduler not found or a failed call
    // leaves no audit entry.
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.SCHEDULER, "START", null, null, null, null,
                                       null );
  }

  @Override
  public void stopScheduler ( SchedulerConnection connection )
  {
    invoke ( connection, "shutdown" );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.SCHEDULER, "STOP", null, null, null, null,
                                       null );
  }

  @Override
  public void pauseScheduler ( SchedulerConnection connection )
  {
    invoke ( connection, "standby" );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.SCHEDULER, "PAUSE", null, null, null, null,
                                       null );
  }

  @Override
  public String blankAuthPassword ( RemoteJmxService remoteJmxService )
  {
    // String.valueOf turns a null service URL into the text null instead of failing.
    StringBuilder text = new StringBuilder ( String.valueOf ( JmxServiceUrlUtils.getServiceUrl ( remoteJmxService ) ) );
    if ( remoteJmxService.isSecure () )
    {
      text.append ( " (secure)" );
    }
    Authentication authentication = remoteJmxService.getAuthentication ();
    if ( authentication != null && authentication.getUsername () != null )
    {
      // A present password is always shown as ***** and a null one as nothing, as in "username:
      // admin, password: *****".
      text.append ( " username: " ).append ( authentication.getUsername () ).append ( ", password: " )
        .append ( authentication.getPassword () == null ? "" : "*****" );
    }
    return text.toString ();
  }

  private void invoke ( SchedulerConnection connection, String operation )
  {
    ObjectName objectName = toObjectName ( connection.getSchedulerObjectName () );
    RemoteJmxConnector.execute ( connection.getRemoteJmxService (), c ->
    {
      try
      {
        // Passes no parameters and no signature, since start, shutdown and standby take none. The
        // result goes back to execute, and invoke discards it.
        return c.invoke ( objectName, operation, null, null );
      }
      catch ( InstanceNotFoundException e )
      {
        // Only a missing MBean is translated here; other JMX and IO exceptions propagate out of
        // the callback.
        throw new ServiceException ( "Scheduler not found: " + objectName );
      }
    } );
  }

  private static QuartzScheduler getQuartzScheduler ( MBeanServerConnection connection, ObjectName objectName )
    throws JMException, IOException
  {
    Map<String, Object> attributes;
    try
    {
      // All attributes are read in one round trip, and the map is keyed by attribute name.
      attributes = RemoteJmxConnector.getAttributes ( connection, objectName, QUARTZ_SCHEDULER_ATTRIBUTES );
    }
    catch ( InstanceNotFoundException e )
    {
      throw new ServiceException ( "Scheduler not found: " + objectName );
    }
    QuartzScheduler scheduler = new QuartzScheduler ();
    scheduler.setObjectName ( objectName.toString () );
    scheduler.setName ( (String) attributes.get ( "SchedulerName" ) );
    scheduler.setInstanceId ( (String) attributes.get ( "SchedulerInstanceId" ) );
    // e.g. 2.1.7; a suffix such as -SNAPSHOT is dropped
    scheduler.setVersion ( VersionConverter.INSTANCE.fromString ( ( (String) attributes.get ( "Version" ) )
      .replaceAll ( "[^0-9.].*$", "" ) ) );
    // checked first: a scheduler shutting down is in standby too, as is one never started
    if ( Boolean.TRUE.equals ( attributes.get ( "Shutdown" ) ) )
    {
      scheduler.setStatus ( SchedulerStatus.STOPPED );
    }
    else if ( Boolean.TRUE.equals ( attributes.get ( "StandbyMode" ) ) )
    {
      scheduler.setStatus ( SchedulerStatus.PAUSED );
    }
    else
    {
      scheduler.setStatus ( SchedulerStatus.STARTED );
    }
    scheduler.setThreadPoolClassName ( (String) attributes.get ( "ThreadPoolClassName" ) );
    scheduler.setThreadPoolSize ( (Integer) attributes.get ( "ThreadPoolSize" ) );
    scheduler.setJobStoreClassName ( (String) attributes.get ( "JobStoreClassName" ) );
    return scheduler;
  }

  /**
   * @throws IllegalArgumentException for a malformed object name, caused by the JMX exception
   */
  private static ObjectName toObjectName ( String objectName )
  {
    try
    {
      // Every caller builds the name before connecting, so a bad name fails without opening the
      // JMX service.
      return new ObjectName ( objectName );
    }
    catch ( MalformedObjectNameException e )
    {
      throw new IllegalArgumentException ( "Malformed object name: " + objectName, e );
    }
  }
}
