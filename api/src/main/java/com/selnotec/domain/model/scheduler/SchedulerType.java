package com.selnotec.domain.model.scheduler;

/**
 * The kinds of scheduler the application manages.
 */
public enum SchedulerType
{
  QUARTZ;

  public String value ()
  {
    return name ();
  }

  public static SchedulerType fromValue ( String value )
  {
    return valueOf ( value );
  }
}
