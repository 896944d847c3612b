package com.selnotec.agent.api.scheduler.quartz.common.job;

import java.net.URL;
import java.util.Calendar;
import java.util.Map;

import javax.management.ObjectName;

/**
 * A Quartz job execution as the job listener reports it.
 */
public class QuartzJobExecEvent
{
  /**
   * The ID of the job ("group.name").
   */
  private String jobId;

  /**
   * When the execution started.
   */
  private Calendar startedAt;

  /**
   * When the execution finished.
   */
  private Calendar finishedAt;

  /**
   * The name of the scheduler.
   */
  private String schedName;

  /**
   * The instance ID of the scheduler.
   */
  private String schedInstanceId;

  /**
   * The Quartz version of the scheduler.
   */
  private String schedVersion;

  /**
   * The object name of the MBean wrapping the scheduler.
   */
  private ObjectName schedObjectName;

  /**
   * The group of the job.
   */
  private String jobGroupName;

  /**
   * The name of the job.
   */
  private String jobName;

  /**
   * The class name of the job.
   */
  private String jobClassName;

  /**
   * The location the job class was loaded from.
   */
  private URL jobClassLocation;

  /**
   * The merged job data map, values as strings.
   */
  private Map<String, String> jobDataMap;

  /**
   * The group of the trigger.
   */
  private String triggerGroupName;

  /**
   * The name of the trigger.
   */
  private String triggerName;

  /**
   * The name of the trigger's calendar.
   */
  private String calendarName;

  /**
   * The result the job set.
   */
  private Object result;

  /**
   * The exception the job threw.
   */
  private Throwable exception;

  /**
   * The user data the job put into its context.
   */
  private Object userData;

  /**
   * How the execution ended (an ExecStatus value).
   */
  private String execStatus;

  /**
   * Returns the ID of the job ("group.name").
   *
   * @return the ID of the job ("group.name")
   */
  public String getJobId()
  {
    return jobId;
  }

  /**
   * Sets the ID of the job ("group.name").
   *
   * @param jobId the ID of the job ("group.name")
   */
  public void setJobId( String jobId )
  {
    this.jobId = jobId;
  }

  /**
   * Returns when the execution started.
   *
   * @return when the execution started
   */
  public Calendar getStartedAt()
  {
    return startedAt;
  }

  /**
   * Sets when the execution started.
   *
   * @param startedAt when the execution started
   */
  public void setStartedAt( Calendar startedAt )
  {
    this.startedAt = startedAt;
  }

  /**
   * Returns when the execution finished.
   *
   * @return when the execution finished
   */
  public Calendar getFinishedAt()
  {
    return finishedAt;
  }

  /**
   * Sets when the execution finished.
   *
   * @param finishedAt when the execution finished
   */
  public void setFinishedAt( Calendar finishedAt )
  {
    this.finishedAt = finishedAt;
  }

  /**
   * Returns the name of the scheduler.
   *
   * @return the name of the scheduler
   */
  public String getSchedName()
  {
    return schedName;
  }

  /**
   * Sets the name of the scheduler.
   *
   * @param schedName the name of the scheduler
   */
  public void setSchedName( String schedName )
  {
    this.schedName = schedName;
  }

  /**
   * Returns the instance ID of the scheduler.
   *
   * @return the instance ID of the scheduler
   */
  public String getSchedInstanceId()
  {
    return schedInstanceId;
  }

  /**
   * Sets the instance ID of the scheduler.
   *
   * @param schedInstanceId the instance ID of the scheduler
   */
  public void setSchedInstanceId( String schedInstanceId )
  {
    this.schedInstanceId = schedInstanceId;
  }

  /**
   * Returns the Quartz version of the scheduler.
   *
   * @return the Quartz version of the scheduler
   */
  public String getSchedVersion()
  {
    return schedVersion;
  }

  /**
   * Sets the Quartz version of the scheduler.
   *
   * @param schedVersion the Quartz version of the scheduler
   */
  public void setSchedVersion( String schedVersion )
  {
    this.schedVersion = schedVersion;
  }

  /**
   * Returns the object name of the MBean wrapping the scheduler.
   *
   * @return the object name of the MBean wrapping the scheduler
   */
  public ObjectName getSchedObjectName()
  {
    return schedObjectName;
  }

  /**
   * Sets the object name of the MBean wrapping the scheduler.
   *
   * @param schedObjectName the object name of the MBean wrapping the scheduler
   */
  public void setSchedObjectName( ObjectName schedObjectName )
  {
    this.schedObjectName = schedObjectName;
  }

  /**
   * Returns the group of the job.
   *
   * @return the group of the job
   */
  public String getJobGroupName()
  {
    return jobGroupName;
  }

  /**
   * Sets the group of the job.
   *
   * @param jobGroupName the group of the job
   */
  public void setJobGroupName( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  /**
   * Returns the name of the job.
   *
   * @return the name of the job
   */
  public String getJobName()
  {
    return jobName;
  }

  /**
   * Sets the name of the job.
   *
   * @param jobName the name of the job
   */
  public void setJobName( String jobName )
  {
    this.jobName = jobName;
  }

  /**
   * Returns the class name of the job.
   *
   * @return the class name of the job
   */
  public String getJobClassName()
  {
    return jobClassName;
  }

  /**
   * Sets the class name of the job.
   *
   * @param jobClassName the class name of the job
   */
  public void setJobClassName( String jobClassName )
  {
    this.jobClassName = jobClassName;
  }

  /**
   * Returns the location the job class was loaded from.
   *
   * @return the location the job class was loaded from
   */
  public URL getJobClassLocation()
  {
    return jobClassLocation;
  }

  /**
   * Sets the location the job class was loaded from.
   *
   * @param jobClassLocation the location the job class was loaded from
   */
  public void setJobClassLocation( URL jobClassLocation )
  {
    this.jobClassLocation = jobClassLocation;
  }

  /**
   * Returns the merged job data map, values as strings.
   *
   * @return the merged job data map, values as strings
   */
  public Map<String, String> getJobDataMap()
  {
    return jobDataMap;
  }

  /**
   * Sets the merged job data map, values as strings.
   *
   * @param jobDataMap the merged job data map, values as strings
   */
  public void setJobDataMap( Map<String, String> jobDataMap )
  {
    this.jobDataMap = jobDataMap;
  }

  /**
   * Returns the group of the trigger.
   *
   * @return the group of the trigger
   */
  public String getTriggerGroupName()
  {
    return triggerGroupName;
  }

  /**
   * Sets the group of the trigger.
   *
   * @param triggerGroupName the group of the trigger
   */
  public void setTriggerGroupName( String triggerGroupName )
  {
    this.triggerGroupName = triggerGroupName;
  }

  /**
   * Returns the name of the trigger.
   *
   * @return the name of the trigger
   */
  public String getTriggerName()
  {
    return triggerName;
  }

  /**
   * Sets the name of the trigger.
   *
   * @param triggerName the name of the trigger
   */
  public void setTriggerName( String triggerName )
  {
    this.triggerName = triggerName;
  }

  /**
   * Returns the name of the trigger's calendar.
   *
   * @return the name of the trigger's calendar
   */
  public String getCalendarName()
  {
    return calendarName;
  }

  /**
   * Sets the name of the trigger's calendar.
   *
   * @param calendarName the name of the trigger's calendar
   */
  public void setCalendarName( String calendarName )
  {
    this.calendarName = calendarName;
  }

  /**
   * Returns the result the job set.
   *
   * @return the result the job set
   */
  public Object getResult()
  {
    return result;
  }

  /**
   * Sets the result the job set.
   *
   * @param result the result the job set
   */
  public void setResult( Object result )
  {
    this.result = result;
  }

  /**
   * Returns the exception the job threw.
   *
   * @return the exception the job threw
   */
  public Throwable getException()
  {
    return exception;
  }

  /**
   * Sets the exception the job threw.
   *
   * @param exception the exception the job threw
   */
  public void setException( Throwable exception )
  {
    this.exception = exception;
  }

  /**
   * Returns the user data the job put into its context.
   *
   * @return the user data the job put into its context
   */
  public Object getUserData()
  {
    return userData;
  }

  /**
   * Sets the user data the job put into its context.
   *
   * @param userData the user data the job put into its context
   */
  public void setUserData( Object userData )
  {
    this.userData = userData;
  }

  /**
   * Returns how the execution ended (an ExecStatus value).
   *
   * @return how the execution ended (an ExecStatus value)
   */
  public String getExecStatus()
  {
    return execStatus;
  }

  /**
   * Sets how the execution ended (an ExecStatus value).
   *
   * @param execStatus how the execution ended (an ExecStatus value)
   */
  public void setExecStatus( String execStatus )
  {
    this.execStatus = execStatus;
  }
}
