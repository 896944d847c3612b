package com.selnotec.domain.model.scheduler.quartz;

/**
 * A Quartz CalendarIntervalTrigger (Quartz 2 only): fires at its start time and then every
 * repeatInterval calendar units.
 */
public class QuartzCalendarIntervalTrigger
  extends QuartzTrigger
{
  private static final long serialVersionUID = 1L;

  private int repeatInterval;
  private String repeatIntervalUnit;
  private int timesTriggered;

  public int getRepeatInterval ()
  {
    return repeatInterval;
  }

  public void setRepeatInterval ( int repeatInterval )
  {
    this.repeatInterval = repeatInterval;
  }

  /**
   * @return the unit of the interval as Quartz's IntervalUnit names it: SECOND, MINUTE, HOUR, DAY,
   *         WEEK, MONTH or YEAR
   */
  public String getRepeatIntervalUnit ()
  {
    return repeatIntervalUnit;
  }

  public void setRepeatIntervalUnit ( String repeatIntervalUnit )
  {
    this.repeatIntervalUnit = repeatIntervalUnit;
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
