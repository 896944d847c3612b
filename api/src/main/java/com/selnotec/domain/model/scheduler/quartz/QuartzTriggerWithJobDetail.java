/*
 * Pairs a trigger with the job detail it fires in one serializable object; the two-argument
 * constructor sets both, and the empty one leaves both null.
 */
package com.selnotec.domain.model.scheduler.quartz;

import java.io.Serializable;

/**
 * A Quartz trigger with the job it fires.
 */
public class QuartzTriggerWithJobDetail
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Holds any QuartzTrigger subclass; the "type" property in its JSON picks which one.
   */
  private QuartzTrigger trigger;
  private QuartzJobDetail jobDetail;

  public QuartzTriggerWithJobDetail ()
  {
  }

  public QuartzTriggerWithJobDetail ( QuartzTrigger trigger, QuartzJobDetail jobDetail )
  {
    this.trigger = trigger;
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

  public QuartzJobDetail getJobDetail ()
  {
    return jobDetail;
  }

  public void setJobDetail ( QuartzJobDetail jobDetail )
  {
    this.jobDetail = jobDetail;
  }
}
