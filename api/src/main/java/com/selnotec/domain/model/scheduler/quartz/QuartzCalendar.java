package com.selnotec.domain.model.scheduler.quartz;

import java.io.Serializable;

/**
 * A calendar stored in a Quartz scheduler, which triggers name to exclude fire times.
 */
public class QuartzCalendar
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String type;
  private String description;
  private String timeZone;

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  /**
   * @return the simple name of the calendar's class, e.g. HolidayCalendar
   */
  public String getType ()
  {
    return type;
  }

  public void setType ( String type )
  {
    this.type = type;
  }

  public String getDescription ()
  {
    return description;
  }

  public void setDescription ( String description )
  {
    this.description = description;
  }

  /**
   * @return the ID of the calendar's time zone, null for the default time zone of the scheduler's JVM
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
