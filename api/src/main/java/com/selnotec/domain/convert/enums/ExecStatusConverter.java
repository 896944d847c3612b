/*
 * Maps an ExecStatus to the string from its value() and back through ExecStatus.fromValue, shared
 * through the single INSTANCE.
 */
package com.selnotec.domain.convert.enums;

import com.selnotec.domain.model.scheduler.ExecStatus;

/**
 * Converts {@link ExecStatus} to and from its value.
 */
public final class ExecStatusConverter
{
  public static final ExecStatusConverter INSTANCE = new ExecStatusConverter ();

  private ExecStatusConverter ()
  {
  }

  public String toString ( ExecStatus value )
  {
    // A null status throws NullPointerException here.
    return value.value ();
  }

  public ExecStatus fromString ( String value )
  {
    return ExecStatus.fromValue ( value );
  }
}
