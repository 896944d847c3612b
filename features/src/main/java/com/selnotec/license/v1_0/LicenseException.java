package com.selnotec.license.v1_0;

/**
 * Thrown when the licence cannot be read, has expired or does not grant a requested feature.
 */
public class LicenseException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param message the detail message.
   */
  public LicenseException( String message )
  {
    super( message );
  }

  /**
   * @param message the detail message.
   * @param cause the cause.
   */
  public LicenseException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
