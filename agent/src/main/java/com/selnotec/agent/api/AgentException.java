package com.selnotec.agent.api;

/**
 * Thrown when the SelnoTec Agent cannot do its work.
 */
public class AgentException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new instance.
   *
   * @param message the detail message
   * @param cause the cause
   */
  public AgentException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
