package com.selnotec.domain.model.scheduler;

/**
 * Who started a job execution: its trigger, a user through the application, or a job chain of the
 * application.
 */
public enum ExecType
{
  SCHEDULED, QD_MANUAL, QD_JOB_CHAIN;

  public String value ()
  {
    return name ();
  }

  public static ExecType fromValue ( String value )
  {
    return valueOf ( value );
  }
}
