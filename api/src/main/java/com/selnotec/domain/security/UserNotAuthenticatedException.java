package com.selnotec.domain.security;

/**
 * Thrown when an operation requires an authenticated user and there is none.
 */
public class UserNotAuthenticatedException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public UserNotAuthenticatedException ( String message )
  {
    super ( message );
  }
}
