package com.selnotec.domain.model.scheduler.quartz;

/**
 * A Quartz SimpleTrigger: fires at its start time, then repeatCount times more, repeatInterval
 * milliseconds apart.
 */
public class QuartzSimpleTrigger
  extends QuartzTrigger
{
  private static final long serialVersionUID = 1L;

  private int repeatCount;
  private long repeatInterval;
  private int timesTriggered;

  /**
   * @return how often the trigger fires after its first fire time; -1 for ever
   */
  public int getRepeatCount ()
  {
    return repeatCount;
  }

  public void setRepeatCount ( int repeatCount )
  {
    this.repeatCount = repeatCount;
  }

  /**
   * @return the milliseconds between two fire times
   */
  public long getRepeatInterval ()
  {
    return repeatInterval;
  }

  public void setRepeatInterval ( long repeatInterval )
  {
    this.repeatInterval = repeatInterval;
  }

  /**
   * @return how often the trigger has fired; read only
   */
  public int getTimesTriggered ()
  {
    return timesTriggered;
  }

  public void setTimesTriggered ( int timesTriggered )
  {
    this.timesTriggered = timesTriggered;
  }
}
