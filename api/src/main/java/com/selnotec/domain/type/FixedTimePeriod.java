package com.selnotec.domain.type;

import com.selnotec.domain.model.common.TimePeriodLength;

import java.util.Calendar;

/**
 * A whole period of a length, such as a day or a month: from the start of the period to its last
 * millisecond.
 */
public class FixedTimePeriod
  extends TimePeriod
{
  private static final long serialVersionUID = 1L;

  private final TimePeriodLength length;

  public FixedTimePeriod ( TimePeriodLength length, Calendar from, Calendar to )
  {
    super ( from, to );
    this.length = length;
  }

  public TimePeriodLength getLength ()
  {
    return length;
  }
}
