package com.selnotec.domain.model.scheduler.quartz;

import com.selnotec.domain.model.audit.AuditTrailEntry;

/**
 * An operation on a Quartz scheduler, or on one of its jobs, triggers or groups, recorded in the
 * audit trail.
 */
public class QuartzAuditTrailEntry
  extends AuditTrailEntry
{
  private static final long serialVersionUID = 1L;

  private String schedulerObjectName;
  private Long connectionId;
  private String jobGroupName;
  private String jobName;
  private String triggerGroupName;
  private String triggerName;

  /**
   * @return the object name of the scheduler's MBean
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
   * @return the id of the scheduler connection the operation was done through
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
   * @return the group of the job the operation concerns, or null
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
   * @return the name of the job the operation concerns, or null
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
   * @return the group of the trigger the operation concerns, or null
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
   * @return the name of the trigger the operation concerns, or null
   */
  public String getTriggerName ()
  {
    return triggerName;
  }

  public void setTriggerName ( String triggerName )
  {
    this.triggerName = triggerName;
  }
}
