/*
 * Maps a SchedulerType to the string from its value() and back through SchedulerType.fromValue.
 * The private constructor makes INSTANCE the only converter.
 */
package com.selnotec.domain.convert.enums;

import com.selnotec.domain.model.scheduler.SchedulerType;

/**
 * Converts {@link SchedulerType} to and from its value.
 */
public final class SchedulerTypeConverter
{
  public static final SchedulerTypeConverter INSTANCE = new SchedulerTypeConverter ();

  private SchedulerTypeConverter ()
  {
  }

  public String toString ( SchedulerType value )
  {
    // A null type throws NullPointerException here.
    return value.value ();
  }

  public SchedulerType fromString ( String value )
  {
    return SchedulerType.fromValue ( value );
  }
}
