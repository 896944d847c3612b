/*
 * Ending states of a job execution, written and read as their constant names.
 */
package com.selnotec.domain.model.scheduler;

/**
 * How a job execution ended.
 */
public enum ExecStatus
{
  SUCCESS, ERROR, VETO;

  public String value ()
  {
    return name ();
  }

  public static ExecStatus fromValue ( String value )
  {
    // Unknown names throw IllegalArgumentException, null throws NullPointerException.
    return valueOf ( value );
  }
}
