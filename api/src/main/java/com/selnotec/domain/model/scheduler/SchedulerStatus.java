package com.selnotec.domain.model.scheduler;

/**
 * The state of a managed scheduler as the application sees it.
 */
public enum SchedulerStatus
{
  STARTED, PAUSED, STOPPED, UNREACHABLE;

  public String value ()
  {
    return name ();
  }

  public static SchedulerStatus fromValue ( String value )
  {
    return valueOf ( value );
  }
}
