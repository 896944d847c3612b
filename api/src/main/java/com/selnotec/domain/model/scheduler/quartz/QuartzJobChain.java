package com.selnotec.domain.model.scheduler.quartz;

import com.selnotec.domain.model.common.DayTime;
import com.selnotec.domain.model.scheduler.ExecStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * A job chain of a managed Quartz scheduler: when an execution of its source, a job or a trigger,
 * ends with one of its statuses within its daily window, its target job runs with its job data.
 */
public class QuartzJobChain
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private String schedulerObjectName;
  private String jobGroupName;
  private String jobName;
  private String triggerGroupName;
  private String triggerName;
  private List<ExecStatus> execStatuses = new ArrayList<> ();
  private String targetJobGroupName;
  private String targetJobName;
  private QuartzJobDataMap targetJobDataMap = new QuartzJobDataMap ();
  private boolean enabled;
  private DayTime enabledFromTime;
  private DayTime enabledToTime;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  /**
   * @return the object name of the Quartz MBean of the chain's scheduler
   */
  public String getSchedulerObjectName ()
  {
    return schedulerObjectName;
  }

  public void setSchedulerObjectName ( String schedulerObjectName )
  {
    this.schedulerObjectName = schedulerObjectName;
  }

  /**
   * @return the group of the source job, null when the source is a trigger
   */
  public String getJobGroupName ()
  {
    return jobGroupName;
  }

  public void setJobGroupName ( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  /**
   * @return the name of the source job, null when the source is a trigger
   */
  public String getJobName ()
  {
    return jobName;
  }

  public void setJobName ( String jobName )
  {
    this.jobName = jobName;
  }

  /**
   * @return the group of the source trigger, null when the source is a job
   */
  public String getTriggerGroupName ()
  {
    return triggerGroupName;
  }

  public void setTriggerGroupName ( String triggerGroupName )
  {
    this.triggerGroupName = triggerGroupName;
  }

  /**
   * @return the name of the source trigger, null when the source is a job
   */
  public String getTriggerName ()
  {
    return triggerName;
  }

  public void setTriggerName ( String triggerName )
  {
    this.triggerName = triggerName;
  }

  /**
   * @return the statuses of the source's executions that fire the chain
   */
  public List<ExecStatus> getExecStatuses ()
  {
    return execStatuses;
  }

  public void setExecStatuses ( List<ExecStatus> execStatuses )
  {
    this.execStatuses = execStatuses;
  }

  public String getTargetJobGroupName ()
  {
    return targetJobGroupName;
  }

  public void setTargetJobGroupName ( String targetJobGroupName )
  {
    this.targetJobGroupName = targetJobGroupName;
  }

  public String getTargetJobName ()
  {
    return targetJobName;
  }

  public void setTargetJobName ( String targetJobName )
  {
    this.targetJobName = targetJobName;
  }

  /**
   * @return the job data the target job runs with
   */
  public QuartzJobDataMap getTargetJobDataMap ()
  {
    return targetJobDataMap;
  }

  public void setTargetJobDataMap ( QuartzJobDataMap targetJobDataMap )
  {
    this.targetJobDataMap = targetJobDataMap;
  }

  @XmlElement
  public boolean isEnabled ()
  {
    return enabled;
  }

  public void setEnabled ( boolean enabled )
  {
    this.enabled = enabled;
  }

  /**
   * @return the time of day from which on the chain fires, null for midnight
   */
  public DayTime getEnabledFromTime ()
  {
    return enabledFromTime;
  }

  public void setEnabledFromTime ( DayTime enabledFromTime )
  {
    this.enabledFromTime = enabledFromTime;
  }

  /**
   * @return the time of day up to which the chain fires, null for the day's end
   */
  public DayTime getEnabledToTime ()
  {
    return enabledToTime;
  }

  public void setEnabledToTime ( DayTime enabledToTime )
  {
    this.enabledToTime = enabledToTime;
  }
}
