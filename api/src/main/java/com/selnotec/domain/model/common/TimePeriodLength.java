package com.selnotec.domain.model.common;

/**
 * The lengths of the periods that execution statistics are shown for.
 */
public enum TimePeriodLength
{
  HOUR, DAY, WEEK, MONTH, QUARTER, YEAR
}
