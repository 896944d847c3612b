package com.selnotec.domain;

import com.selnotec.domain.model.common.TimeZoneDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Domain objects describing the system the application runs on.
 */
public final class DomainUtils
{
  private DomainUtils ()
  {
  }

  /**
   * @return the time zone with its name in the locale, e.g. "(UTC+01:00) Central European Time"
   */
  public static TimeZoneDesc convertTimeZone ( TimeZone timeZone, Locale locale )
  {
    int offsetMinutes = Math.abs ( timeZone.getRawOffset () ) / 60000;
    TimeZoneDesc timeZoneDesc = new TimeZoneDesc ();
    timeZoneDesc.setId ( timeZone.getID () );
    timeZoneDesc.setRawOffset ( timeZone.getRawOffset () );
    timeZoneDesc.setDisplayName ( String.format ( "(UTC%s%02d:%02d) %s", timeZone.getRawOffset () < 0 ? "-" : "+",
                                                  offsetMinutes / 60, offsetMinutes % 60,
                                                  timeZone.getDisplayName ( locale ) ) );
    return timeZoneDesc;
  }

  /**
   * @return the default time zone of the JVM
   */
  public static TimeZoneDesc getSystemTimeZone ( Locale locale )
  {
    return convertTimeZone ( TimeZone.getDefault (), locale );
  }

  /**
   * @return the default locale of the JVM, e.g. "en_US"
   */
  public static String getSystemLocale ()
  {
    return Locale.getDefault ().toString ();
  }

  /**
   * @return all time zones the JVM knows, by offset and ID
   */
  public static List<TimeZoneDesc> getSystemAvailableTimeZones ( Locale locale )
  {
    List<TimeZoneDesc> timeZones = new ArrayList<> ();
    for ( String id : TimeZone.getAvailableIDs () )
    {
      timeZones.add ( convertTimeZone ( TimeZone.getTimeZone ( id ), locale ) );
    }
    // getAvailableIDs() is ordered by ID already; a stable sort keeps that order within an offset
    timeZones.sort ( ( a, b ) -> Integer.compare ( a.getRawOffset (), b.getRawOffset () ) );
    return timeZones;
  }
}
