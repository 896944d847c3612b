package com.selnotec.domain.convert.common;

import com.selnotec.common.text.StringUtils;
import com.selnotec.domain.model.common.DayTime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts {@link DayTime} to and from its "HH:mm" string form.
 */
public final class DayTimeConverter
{
  public static final DayTimeConverter INSTANCE = new DayTimeConverter ();

  private static final Pattern DAY_TIME = Pattern.compile ( "(\\d{1,2}):(\\d{2})" );

  private DayTimeConverter ()
  {
  }

  /**
   * @param value time of day, e.g. 08:30 (a one-digit hour is taken too)
   * @return the time of day, null for a blank value
   * @throws IllegalArgumentException if the value is not in the HH:mm form
   */
  public DayTime fromString ( String value )
  {
    if ( StringUtils.isBlank ( value ) )
    {
      return null;
    }
    Matcher matcher = DAY_TIME.matcher ( value.trim () );
    if ( !matcher.matches () )
    {
      throw new IllegalArgumentException ( "Time of day expected in HH:mm format: " + value );
    }
    return new DayTime ( Integer.parseInt ( matcher.group ( 1 ) ), Integer.parseInt ( matcher.group ( 2 ) ) );
  }

  /**
   * @return the HH:mm form, null for null
   */
  public String toString ( DayTime dayTime )
  {
    return dayTime == null ? null : String.format ( "%02d:%02d", dayTime.getHour (), dayTime.getMinute () );
  }
}
