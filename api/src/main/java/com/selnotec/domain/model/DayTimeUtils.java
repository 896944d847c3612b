package com.selnotec.domain.model;

import com.selnotec.domain.model.common.DayTime;

/**
 * Comparisons of {@link DayTime} values.
 */
public final class DayTimeUtils
{
  private DayTimeUtils ()
  {
  }

  /**
   * @return whether a is strictly later in the day than b
   */
  public static boolean after ( DayTime a, DayTime b )
  {
    return a.getHour () * 60 + a.getMinute () > b.getHour () * 60 + b.getMinute ();
  }
}
