package com.selnotec.domain.model.scheduler;

/**
 * Who started a job execution: its trigger, or a user through the application.
 */
public enum ExecType
{
  SCHEDULED, QD_MANUAL;

  public String value ()
  {
    return name ();
  }

  public static ExecType fromValue ( String value )
  {
    return valueOf ( value );
  }
}
