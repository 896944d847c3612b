/*
 * Records one upcoming fire time of a trigger and the job it will run; QuartzPlannedJobExecutions
 * gathers these, ordered by fire time, for a period.
 */
package com.selnotec.domain.model.scheduler.quartz;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A future fire time of a Quartz trigger: when which job is to run.
 */
public class QuartzPlannedJobExecution
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Job and trigger are identified by group and name strings, not by QuartzJobGroup or
   * QuartzTriggerGroup objects, so no paused flag comes with them.
   */
  private String jobGroupName;
  private String jobName;
  private String triggerGroupName;
  private String triggerName;
  /**
   * When the trigger is due to fire; null until set.
   */
  private Calendar fireTime;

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

  public Calendar getFireTime ()
  {
    return fireTime;
  }

  public void setFireTime ( Calendar fireTime )
  {
    this.fireTime = fireTime;
  }
}
