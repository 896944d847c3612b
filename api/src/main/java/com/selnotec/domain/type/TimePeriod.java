package com.selnotec.domain.type;

import com.selnotec.common.DateTimeUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A period of time from one timestamp to another, both included. A null bound leaves the period
 * open on that side. The JSON form is {"from": "2024-05-01T00:00:00", "to": "2024-05-31T23:59:59"}.
 */
public class TimePeriod
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Calendar from;
  private Calendar to;

  public TimePeriod ()
  {
  }

  public TimePeriod ( Calendar from, Calendar to )
  {
    this.from = from;
    this.to = to;
  }

  /**
   * @param from the start, null for an open start
   * @param to the end, null for an open end
   * @return the period between the instants, its bounds in the time zone
   */
  public static TimePeriod create ( Date from, Date to, TimeZone timeZone )
  {
    return new TimePeriod ( from == null ? null : DateTimeUtils.date2Calendar ( from, timeZone ),
                            to == null ? null : DateTimeUtils.date2Calendar ( to, timeZone ) );
  }

  public Calendar getFrom ()
  {
    return from;
  }

  public void setFrom ( Calendar from )
  {
    this.from = from;
  }

  public Calendar getTo ()
  {
    return to;
  }

  public void setTo ( Calendar to )
  {
    this.to = to;
  }

  /**
   * Relabels both bounds with the time zone, keeping their wall-clock fields, so that the period's
   * dates and times are read in that zone. A null time zone changes nothing.
   *
   * @see DateTimeUtils#overrideTimeZone(Calendar, TimeZone)
   */
  public void overrideTimeZone ( TimeZone timeZone )
  {
    if ( timeZone == null )
    {
      return;
    }
    if ( from != null )
    {
      DateTimeUtils.overrideTimeZone ( from, timeZone );
    }
    if ( to != null )
    {
      DateTimeUtils.overrideTimeZone ( to, timeZone );
    }
  }

  @Override
  public String toString ()
  {
    return "TimePeriod [from=" + format ( from ) + ", to=" + format ( to ) + "]";
  }

  private static String format ( Calendar cal )
  {
    return cal == null ? null : DateTimeUtils.formatTimestampIso8601 ( cal.getTimeInMillis (), cal.getTimeZone (),
      true, true );
  }
}
