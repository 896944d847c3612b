package com.selnotec.domain.model.scheduler.quartz;

import java.io.Serializable;
import java.util.Calendar;

import javax.xml.bind.annotation.XmlElement;

/**
 * An execution of a Quartz job that is running now: the job, the trigger that fired it and the
 * execution's context.
 */
public class QuartzExecutingJob
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String jobExecutionId;
  private QuartzJobDetail jobDetail;
  private QuartzTrigger trigger;
  private Calendar fireTime;
  private Calendar scheduledFireTime;
  private Calendar previousFireTime;
  private Calendar nextFireTime;
  private long jobRunTime;
  private int refireCount;
  private boolean recovering;
  private QuartzJobDataMap jobDataMap = new QuartzJobDataMap ();

  /**
   * @return the Quartz fire instance id of the execution (Quartz 2.1.1 and later), null before
   */
  public String getJobExecutionId ()
  {
    return jobExecutionId;
  }

  public void setJobExecutionId ( String jobExecutionId )
  {
    this.jobExecutionId = jobExecutionId;
  }

  public QuartzJobDetail getJobDetail ()
  {
    return jobDetail;
  }

  public void setJobDetail ( QuartzJobDetail jobDetail )
  {
    this.jobDetail = jobDetail;
  }

  public QuartzTrigger getTrigger ()
  {
    return trigger;
  }

  public void setTrigger ( QuartzTrigger trigger )
  {
    this.trigger = trigger;
  }

  /**
   * @return when the execution started
   */
  public Calendar getFireTime ()
  {
    return fireTime;
  }

  public void setFireTime ( Calendar fireTime )
  {
    this.fireTime = fireTime;
  }

  /**
   * @return when the trigger was to fire; before the fire time when the execution was late
   */
  public Calendar getScheduledFireTime ()
  {
    return scheduledFireTime;
  }

  public void setScheduledFireTime ( Calendar scheduledFireTime )
  {
    this.scheduledFireTime = scheduledFireTime;
  }

  public Calendar getPreviousFireTime ()
  {
    return previousFireTime;
  }

  public void setPreviousFireTime ( Calendar previousFireTime )
  {
    this.previousFireTime = previousFireTime;
  }

  public Calendar getNextFireTime ()
  {
    return nextFireTime;
  }

  public void setNextFireTime ( Calendar nextFireTime )
  {
    this.nextFireTime = nextFireTime;
  }

  /**
   * @return the milliseconds the execution has run so far
   */
  public long getJobRunTime ()
  {
    return jobRunTime;
  }

  public void setJobRunTime ( long jobRunTime )
  {
    this.jobRunTime = jobRunTime;
  }

  /**
   * @return how often the job was re-run at its own request within this execution
   */
  public int getRefireCount ()
  {
    return refireCount;
  }

  public void setRefireCount ( int refireCount )
  {
    this.refireCount = refireCount;
  }

  /**
   * @return whether the execution is the recovery of one interrupted by a crash
   */
  @XmlElement
  public boolean isRecovering ()
  {
    return recovering;
  }

  public void setRecovering ( boolean recovering )
  {
    this.recovering = recovering;
  }

  /**
   * @return the execution's merged job data map (the job's overlaid with the trigger's), never null
   */
  public QuartzJobDataMap getJobDataMap ()
  {
    return jobDataMap;
  }

  public void setJobDataMap ( QuartzJobDataMap jobDataMap )
  {
    this.jobDataMap = jobDataMap;
  }
}
