package com.selnotec.domain.model.scheduler.quartz;

/**
 * A Quartz CronTrigger: fires at the times of its cron expression, read in its time zone.
 */
public class QuartzCronTrigger
  extends QuartzTrigger
{
  private static final long serialVersionUID = 1L;

  private String cronExpression;
  private String timeZone;

  public String getCronExpression ()
  {
    return cronExpression;
  }

  public void setCronExpression ( String cronExpression )
  {
    this.cronExpression = cronExpression;
  }

  /**
   * @return the ID of the time zone of the cron expression, e.g. Europe/Berlin; null for the
   *         default time zone of the scheduler's JVM
   */
  public String getTimeZone ()
  {
    return timeZone;
  }

  public void setTimeZone ( String timeZone )
  {
    this.timeZone = timeZone;
  }
}
