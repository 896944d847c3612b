package com.selnotec.api.agent.log;

/**
 * Thrown when {@link LoggingInterceptorWrapper} cannot reach the logging interceptor of the SelnoTec JVM Agent.
 */
public class LoggingInterceptorWrapperException
  extends Exception
{
  private static final long serialVersionUID = 1L;

  public LoggingInterceptorWrapperException(String message)
  {
    super(message);
  }

  public LoggingInterceptorWrapperException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
