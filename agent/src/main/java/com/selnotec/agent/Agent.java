package com.selnotec.agent;

import com.selnotec.agent.api.IAgent;
import com.selnotec.agent.api.scheduler.common.job.IJobExecInterceptor;
import com.selnotec.agent.api.scheduler.common.log.ILoggingInterceptor;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent;
import com.selnotec.api.Version;
import com.selnotec.domain.convert.enums.SchedulerTypeConverter;
import com.selnotec.domain.model.scheduler.SchedulerType;

import ext.org.slf4j.Logger;
import ext.org.slf4j.LoggerFactory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * The SelnoTec Agent inside a managed application: hands the interceptors to the job listeners and
 * logging appenders, and is the MBean {@value #OBJECT_NAME} through which the web application reads
 * the agent, reads and schedules what the Quartz MBean does not serve (see {@link QuartzOperations})
 * and receives the job execution events and trigger misfires as notifications.
 */
public class Agent extends NotificationBroadcasterSupport implements IAgent, AgentMBean
{
  /**
   * The object name of the agent MBean.
   */
  public static final String OBJECT_NAME = "com.selnotec.agent:type=Agent";

  /**
   * The type of the job execution notifications.
   */
  public static final String NOTIFICATION_TYPE_JOB_EXECUTION = "com.selnotec.agent.jobExecution";

  /**
   * The type of the trigger misfire notifications.
   */
  public static final String NOTIFICATION_TYPE_TRIGGER_MISFIRE = "com.selnotec.agent.triggerMisfire";

  /**
   * The prefix of the system properties that configure the agent.
   */
  public static final String CONFIG_PROPERTY_PREFIX = "selnotec.agent.";

  private static final Logger log = LoggerFactory.getLogger( Agent.class );

  private static Agent instance;

  private final ObjectName objectName;

  private final Map<String, String> configuration = new TreeMap<>();

  private final LoggingInterceptor loggingInterceptor = new LoggingInterceptor();

  private final QuartzJobExecInterceptor quartzJobExecInterceptor = new QuartzJobExecInterceptor( this );

  private final QuartzOperations quartzOperations = new QuartzOperations( this );

  /**
   * The registered schedulers by their type and object name.
   */
  private final Map<List<String>, Map<String, Object>> registeredSchedulers = new LinkedHashMap<>();

  private final AtomicLong notificationSequenceNumber = new AtomicLong();

  private Agent() throws Exception
  {
    super( new MBeanNotificationInfo( new String[] { NOTIFICATION_TYPE_JOB_EXECUTION }, Notification.class.getName(),
                                      "A job execution event" ),
           new MBeanNotificationInfo( new String[] { NOTIFICATION_TYPE_TRIGGER_MISFIRE }, Notification.class.getName(),
                                      "A trigger misfire" ) );

    objectName = new ObjectName( OBJECT_NAME );

    configuration.put( "edition", "Enterprise" );
    for ( String name : System.getProperties().stringPropertyNames() )
    {
      if ( name.startsWith( CONFIG_PROPERTY_PREFIX ) )
      {
        configuration.put( name.substring( CONFIG_PROPERTY_PREFIX.length() ), System.getProperty( name ) );
      }
    }
  }

  /**
   * Returns the agent, creating it and registering its MBean in the platform MBean server on the
   * first call.
   *
   * @return the agent
   */
  public static synchronized IAgent getInstance()
  {
    if ( instance == null )
    {
      try
      {
        instance = new Agent();
        ManagementFactory.getPlatformMBeanServer().registerMBean( instance, instance.objectName );
      }
      catch ( Exception e )
      {
        // e.g. another copy of the agent in another class loader registered first
        log.warn( "Cannot register the agent MBean " + OBJECT_NAME, e );
      }
    }
    return instance;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ILoggingInterceptor getLoggingInterceptor()
  {
    return loggingInterceptor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings( "unchecked" )
  public <E> IJobExecInterceptor<E> getJobExecInterceptor( String schedulerType )
  {
    if ( SchedulerTypeConverter.INSTANCE.fromString( schedulerType ) != SchedulerType.QUARTZ )
    {
      throw new IllegalArgumentException( "Unsupported scheduler type: " + schedulerType );
    }
    return ( IJobExecInterceptor<E> ) quartzJobExecInterceptor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVersion()
  {
    return Version.VERSION;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEdition()
  {
    return configuration.get( "edition" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getNameAndVersion()
  {
    return "SelnoTec Agent " + Version.VERSION;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getWorkDir()
  {
    String workDir = System.getProperty( CONFIG_PROPERTY_PREFIX + "work.dir",
                                         new File( System.getProperty( "user.home" ), ".selnotec-agent" ).getPath() );
    return new File( workDir ).getAbsolutePath();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassLoaderInfo()
  {
    return String.valueOf( Agent.class.getClassLoader() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCurrentThreadContextClassLoaderInfo()
  {
    return String.valueOf( Thread.currentThread().getContextClassLoader() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTimeZoneId()
  {
    return TimeZone.getDefault().getID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLocale()
  {
    return Locale.getDefault().toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, String> getConfiguration()
  {
    return new TreeMap<>( configuration );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized List<Map<String, Object>> getRegisteredSchedulers()
  {
    return new ArrayList<>( registeredSchedulers.values() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Map<String, Object> getRegisteredSchedulerInfo( String schedulerType, String objectName )
  {
    return registeredSchedulers.get( Arrays.asList( schedulerType, objectName ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, Object>> getTriggers( String objectName, String jobGroup, String jobName ) throws Exception
  {
    return quartzOperations.getTriggers( objectName, jobGroup, jobName );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> getTrigger( String objectName, String group, String name ) throws Exception
  {
    return quartzOperations.getTrigger( objectName, group, name );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void scheduleTrigger( String objectName, Map<String, Object> trigger, boolean replace ) throws Exception
  {
    quartzOperations.scheduleTrigger( objectName, trigger, replace );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void replaceJob( String objectName, Map<String, Object> jobDetail ) throws Exception
  {
    quartzOperations.replaceJob( objectName, jobDetail );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Long> getNextFireTimes( String objectName, String group, String name, int maxResults ) throws Exception
  {
    return quartzOperations.getNextFireTimes( objectName, group, name, maxResults );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, Object>> getPlannedJobExecutions( String objectName, String jobGroup, Long from, Long to,
                                                            int maxResults ) throws Exception
  {
    return quartzOperations.getPlannedJobExecutions( objectName, jobGroup, from, to, maxResults );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, Object>> getAvailableJobClasses( String objectName ) throws Exception
  {
    return quartzOperations.getAvailableJobClasses( objectName );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> getJobThreadInfo( String objectName, String fireInstanceId )
  {
    return quartzOperations.getJobThreadInfo( objectName, fireInstanceId );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> getExecutingJobLoggingEvents( String objectName, String fireInstanceId, int fromIndex )
  {
    Thread thread = quartzOperations.getExecutingJobThread( objectName, fireInstanceId );
    List<LoggingInterceptorEvent> loggingEvents =
        thread == null ? new ArrayList<LoggingInterceptorEvent>() : loggingInterceptor.getLoggingEvents( thread );

    ArrayList<HashMap<String, Object>> events = new ArrayList<>();
    for ( int i = Math.max( fromIndex, 0 ); i < loggingEvents.size(); i++ )
    {
      LoggingInterceptorEvent loggingEvent = loggingEvents.get( i );
      HashMap<String, Object> event = new HashMap<>();
      event.put( "priority", loggingEvent.getPriority().name() );
      event.put( "message", loggingEvent.getMessage() );
      event.put( "timestamp", loggingEvent.getTimestamp().getTimeInMillis() );
      events.add( event );
    }

    HashMap<String, Object> result = new HashMap<>();
    result.put( "events", events );
    result.put( "nextIndex", thread == null ? fromIndex : loggingEvents.size() );
    result.put( "executing", thread != null );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, Object>> getCalendars( String objectName ) throws Exception
  {
    return quartzOperations.getCalendars( objectName );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> getSchedulerInfo( String objectName ) throws Exception
  {
    return quartzOperations.getSchedulerInfo( objectName );
  }

  /**
   * Records a scheduler as registered, replacing its earlier record.
   *
   * @param schedulerInfo the scheduler's map as in {@link #getRegisteredSchedulers()}
   */
  synchronized void registerScheduler( HashMap<String, Object> schedulerInfo )
  {
    registeredSchedulers.put( Arrays.asList( ( String ) schedulerInfo.get( "schedulerType" ),
                                             ( String ) schedulerInfo.get( "objectName" ) ), schedulerInfo );
  }

  /**
   * Sends a job execution notification to the listeners of the agent MBean.
   *
   * @param message the notification message
   * @param data the job execution event as the notification's user data
   */
  void sendJobExecutionNotification( String message, HashMap<String, Object> data )
  {
    Notification notification = new Notification( NOTIFICATION_TYPE_JOB_EXECUTION, objectName,
                                                  notificationSequenceNumber.incrementAndGet(), message );
    notification.setUserData( data );
    sendNotification( notification );
  }

  /**
   * Sends a trigger misfire notification to the listeners of the agent MBean.
   *
   * @param message the notification message
   * @param data the misfire as the notification's user data
   */
  void sendTriggerMisfireNotification( String message, HashMap<String, Object> data )
  {
    Notification notification = new Notification( NOTIFICATION_TYPE_TRIGGER_MISFIRE, objectName,
                                                  notificationSequenceNumber.incrementAndGet(), message );
    notification.setUserData( data );
    sendNotification( notification );
  }
}
