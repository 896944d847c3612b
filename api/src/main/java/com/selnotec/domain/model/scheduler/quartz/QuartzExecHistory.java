package com.selnotec.domain.model.scheduler.quartz;

import com.selnotec.domain.model.scheduler.ExecStatus;
import com.selnotec.domain.model.scheduler.ExecType;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An execution of a job of a managed Quartz scheduler, as its agent reported it when the execution
 * ended. Its result, user data and log lines are not part of it: they are read one execution at a
 * time.
 */
public class QuartzExecHistory
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private Long connectionId;
  private String schedObjectName;
  private String schedName;
  private String schedInstanceId;
  private String schedVersion;
  private String jobGroupName;
  private String jobName;
  private String jobClassName;
  private String jobClassLocation;
  private QuartzJobDataMap jobDataMap;
  private String triggerGroupName;
  private String triggerName;
  private String calendarName;
  private ExecType execType;
  private ExecStatus execStatus;
  private Calendar startedAt;
  private Calendar finishedAt;
  private Long duration;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  /**
   * @return the id of the connection to the scheduler that ran the job
   */
  public Long getConnectionId ()
  {
    return connectionId;
  }

  public void setConnectionId ( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  /**
   * @return the object name of the scheduler's Quartz MBean
   */
  public String getSchedObjectName ()
  {
    return schedObjectName;
  }

  public void setSchedObjectName ( String schedObjectName )
  {
    this.schedObjectName = schedObjectName;
  }

  public String getSchedName ()
  {
    return schedName;
  }

  public void setSchedName ( String schedName )
  {
    this.schedName = schedName;
  }

  public String getSchedInstanceId ()
  {
    return schedInstanceId;
  }

  public void setSchedInstanceId ( String schedInstanceId )
  {
    this.schedInstanceId = schedInstanceId;
  }

  /**
   * @return the Quartz version of the scheduler
   */
  public String getSchedVersion ()
  {
    return schedVersion;
  }

  public void setSchedVersion ( String schedVersion )
  {
    this.schedVersion = schedVersion;
  }

  public String getJobGroupName ()
  {
    return jobGroupName;
  }

  public void setJobGroupName ( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  public String getJobName ()
  {
    return jobName;
  }

  public void setJobName ( String jobName )
  {
    this.jobName = jobName;
  }

  public String getJobClassName ()
  {
    return jobClassName;
  }

  public void setJobClassName ( String jobClassName )
  {
    this.jobClassName = jobClassName;
  }

  /**
   * @return the jar or directory the job class was loaded from, null if unknown
   */
  public String getJobClassLocation ()
  {
    return jobClassLocation;
  }

  public void setJobClassLocation ( String jobClassLocation )
  {
    this.jobClassLocation = jobClassLocation;
  }

  /**
   * @return the merged job data map of the execution
   */
  public QuartzJobDataMap getJobDataMap ()
  {
    return jobDataMap;
  }

  public void setJobDataMap ( QuartzJobDataMap jobDataMap )
  {
    this.jobDataMap = jobDataMap;
  }

  public String getTriggerGroupName ()
  {
    return triggerGroupName;
  }

  public void setTriggerGroupName ( String triggerGroupName )
  {
    this.triggerGroupName = triggerGroupName;
  }

  public String getTriggerName ()
  {
    return triggerName;
  }

  public void setTriggerName ( String triggerName )
  {
    this.triggerName = triggerName;
  }

  /**
   * @return the trigger's calendar, null if none
   */
  public String getCalendarName ()
  {
    return calendarName;
  }

  public void setCalendarName ( String calendarName )
  {
    this.calendarName = calendarName;
  }

  /**
   * @return who started the execution
   */
  public ExecType getExecType ()
  {
    return execType;
  }

  public void setExecType ( ExecType execType )
  {
    this.execType = execType;
  }

  /**
   * @return how the execution ended
   */
  public ExecStatus getExecStatus ()
  {
    return execStatus;
  }

  public void setExecStatus ( ExecStatus execStatus )
  {
    this.execStatus = execStatus;
  }

  public Calendar getStartedAt ()
  {
    return startedAt;
  }

  public void setStartedAt ( Calendar startedAt )
  {
    this.startedAt = startedAt;
  }

  /**
   * @return when the execution ended, null if unknown
   */
  public Calendar getFinishedAt ()
  {
    return finishedAt;
  }

  public void setFinishedAt ( Calendar finishedAt )
  {
    this.finishedAt = finishedAt;
  }

  /**
   * @return the run time in milliseconds, null if unknown
   */
  public Long getDuration ()
  {
    return duration;
  }

  public void setDuration ( Long duration )
  {
    this.duration = duration;
  }
}
