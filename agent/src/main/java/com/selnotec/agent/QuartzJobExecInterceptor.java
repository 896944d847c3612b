/*
 * Turns each Quartz job execution event into two agent calls. It first registers the reporting
 * scheduler, then sends one job execution notification. That notification's data map holds the
 * event's fields and its logging events. Times become epoch milliseconds, and the job class
 * location, result, user data and exception become strings or null. The registration map adds the
 * API version and class loader that the reporting thread sees.
 */
package com.selnotec.agent;

import com.selnotec.agent.api.scheduler.common.job.IJobExecInterceptor;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent;
import com.selnotec.agent.api.scheduler.quartz.common.job.QuartzJobExecEvent;
import com.selnotec.api.Version;
import com.selnotec.domain.convert.enums.SchedulerTypeConverter;
import com.selnotec.domain.model.scheduler.SchedulerType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The agent's {@link IJobExecInterceptor} for Quartz: records the reporting scheduler as registered
 * and sends the agent's job execution notification for each event.
 */
public class QuartzJobExecInterceptor implements IJobExecInterceptor<QuartzJobExecEvent>
{
  /**
   * The agent that registers the schedulers and sends the notifications.
   */
  private final Agent agent;

  /**
   * Constructs a new instance.
   *
   * @param agent the agent that registers the schedulers and sends the notifications
   */
  QuartzJobExecInterceptor( Agent agent )
  {
    this.agent = agent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onJobExecutionEvent( QuartzJobExecEvent jobExecEvent, List<LoggingInterceptorEvent> loggingEvents )
  {
    String schedulerType = SchedulerTypeConverter.INSTANCE.toString( SchedulerType.QUARTZ );
    String schedObjectName = jobExecEvent.getSchedObjectName().toString();

    // The scheduler is registered on every event, before the notification, so the agent already
    // has the scheduler's entry when its notification goes out.
    agent.registerScheduler( createSchedulerInfo( schedulerType, schedObjectName, jobExecEvent ) );

    HashMap<String, Object> data = new HashMap<>();
    data.put( "schedulerType", schedulerType );
    data.put( "jobId", jobExecEvent.getJobId() );
    // Neither start nor finish time may be null, since both are converted to milliseconds here.
    data.put( "startedAt", jobExecEvent.getStartedAt().getTimeInMillis() );
    data.put( "finishedAt", jobExecEvent.getFinishedAt().getTimeInMillis() );
    data.put( "schedName", jobExecEvent.getSchedName() );
    data.put( "schedInstanceId", jobExecEvent.getSchedInstanceId() );
    data.put( "schedVersion", jobExecEvent.getSchedVersion() );
    data.put( "schedObjectName", schedObjectName );
    data.put( "jobGroupName", jobExecEvent.getJobGroupName() );
    data.put( "jobName", jobExecEvent.getJobName() );
    data.put( "jobClassName", jobExecEvent.getJobClassName() );
    data.put( "jobClassLocation", toStringOrNull( jobExecEvent.getJobClassLocation() ) );
    // A new HashMap of the job data, so the notification does not share the event's map.
    data.put( "jobDataMap", new HashMap<>( jobExecEvent.getJobDataMap() ) );
    data.put( "triggerGroupName", jobExecEvent.getTriggerGroupName() );
    data.put( "triggerName", jobExecEvent.getTriggerName() );
    data.put( "calendarName", jobExecEvent.getCalendarName() );
    data.put( "result", toStringOrNull( jobExecEvent.getResult() ) );
    data.put( "userData", toStringOrNull( jobExecEvent.getUserData() ) );
    // The exception is sent as its printed stack trace, causes included, or null when the
    // execution threw nothing.
    data.put( "exception", getStackTrace( jobExecEvent.getException() ) );
    data.put( "execStatus", jobExecEvent.getExecStatus() );

    ArrayList<HashMap<String, Object>> loggingEventMaps = new ArrayList<>();
    // Each logging event must carry a priority and a timestamp, as both are dereferenced; an empty
    // list yields an empty loggingEvents entry.
    for ( LoggingInterceptorEvent loggingEvent : loggingEvents )
    {
      HashMap<String, Object> loggingEventMap = new HashMap<>();
      loggingEventMap.put( "priority", loggingEvent.getPriority().name() );
      loggingEventMap.put( "message", loggingEvent.getMessage() );
      loggingEventMap.put( "timestamp", loggingEvent.getTimestamp().getTimeInMillis() );
      loggingEventMaps.add( loggingEventMap );
    }
    data.put( "loggingEvents", loggingEventMaps );

    // The notification message joins job group and name with a dot, then the status: group
    // "reports" and name "daily" give "reports.daily " followed by the status.
    agent.sendJobExecutionNotification( jobExecEvent.getJobGroupName() + "." + jobExecEvent.getJobName() + " "
        + jobExecEvent.getExecStatus(), data );
  }

  /**
   * Creates the registration map of the scheduler that reported the event. The API version is the
   * one the context class loader of the reporting thread (the job's worker thread, where the
   * listener runs) sees.
   */
  private HashMap<String, Object> createSchedulerInfo( String schedulerType, String schedObjectName,
                                                       QuartzJobExecEvent jobExecEvent )
  {
    String apiVersion = null;
    try
    {
      // The Version class is looked up by name through the context class loader rather than used
      // directly. That way, VERSION is read from the copy the job's class loader sees, which can
      // differ from the agent's own.
      Class<?> versionClass = Class.forName( Version.class.getName(), false, Thread.currentThread().getContextClassLoader() );
      apiVersion = ( String ) versionClass.getField( "VERSION" ).get( null );
    }
    catch ( Exception e )
    {
      // left null: the API is not loaded correctly for the listener
    }

    HashMap<String, Object> schedulerInfo = new HashMap<>();
    schedulerInfo.put( "schedulerType", schedulerType );
    schedulerInfo.put( "objectName", schedObjectName );
    schedulerInfo.put( "schedulerName", jobExecEvent.getSchedName() );
    schedulerInfo.put( "schedulerInstanceId", jobExecEvent.getSchedInstanceId() );
    schedulerInfo.put( "schedulerVersion", jobExecEvent.getSchedVersion() );
    schedulerInfo.put( "apiVersion", apiVersion );
    // True exactly when VERSION could be read; any failure above leaves apiVersion null and this
    // false.
    schedulerInfo.put( "apiLoadedCorrectly", apiVersion != null );
    // String.valueOf gives "null" when the thread has no context class loader.
    schedulerInfo.put( "apiClassLoaderInfo", String.valueOf( Thread.currentThread().getContextClassLoader() ) );
    return schedulerInfo;
  }

  private static String toStringOrNull( Object value )
  {
    return value == null ? null : value.toString();
  }

  private static String getStackTrace( Throwable throwable )
  {
    if ( throwable == null )
    {
      return null;
    }

    StringWriter stackTrace = new StringWriter();
    throwable.printStackTrace( new PrintWriter( stackTrace ) );
    return stackTrace.toString();
  }
}
