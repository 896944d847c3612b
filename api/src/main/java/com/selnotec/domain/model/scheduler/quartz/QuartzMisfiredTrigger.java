package com.selnotec.domain.model.scheduler.quartz;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A misfire of a trigger of a managed Quartz scheduler, as its agent reported it: the fire time the
 * trigger missed and when the scheduler noticed it.
 */
public class QuartzMisfiredTrigger
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private Long connectionId;
  private String schedName;
  private String schedInstanceId;
  private String triggerGroupName;
  private String triggerName;
  private String jobGroupName;
  private String jobName;
  private Integer misfireInstruction;
  private Calendar scheduledFireTime;
  private Calendar misfiredAt;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  /**
   * @return the id of the connection to the scheduler whose trigger misfired
   */
  public Long getConnectionId ()
  {
    return connectionId;
  }

  public void setConnectionId ( Long connectionId )
  {
    this.connectionId = connectionId;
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

  /**
   * @return the trigger's misfire instruction (Quartz's MISFIRE_INSTRUCTION_* value)
   */
  public Integer getMisfireInstruction ()
  {
    return misfireInstruction;
  }

  public void setMisfireInstruction ( Integer misfireInstruction )
  {
    this.misfireInstruction = misfireInstruction;
  }

  /**
   * @return the fire time the trigger missed, null if the agent did not tell it
   */
  public Calendar getScheduledFireTime ()
  {
    return scheduledFireTime;
  }

  public void setScheduledFireTime ( Calendar scheduledFireTime )
  {
    this.scheduledFireTime = scheduledFireTime;
  }

  /**
   * @return when the scheduler noticed the misfire
   */
  public Calendar getMisfiredAt ()
  {
    return misfiredAt;
  }

  public void setMisfiredAt ( Calendar misfiredAt )
  {
    this.misfiredAt = misfiredAt;
  }
}
