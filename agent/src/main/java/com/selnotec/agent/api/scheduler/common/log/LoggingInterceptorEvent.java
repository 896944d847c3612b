package com.selnotec.agent.api.scheduler.common.log;

import java.util.Calendar;

/**
 * A logging event intercepted during a job execution.
 */
public class LoggingInterceptorEvent
{
  /**
   * The priority of the event.
   */
  private LoggingInterceptorEventPriority priority;

  /**
   * The message formatted by the appender's layout.
   */
  private String message;

  /**
   * When the event was intercepted.
   */
  private Calendar timestamp;

  /**
   * Returns the priority of the event.
   *
   * @return the priority of the event
   */
  public LoggingInterceptorEventPriority getPriority()
  {
    return priority;
  }

  /**
   * Sets the priority of the event.
   *
   * @param priority the priority of the event
   */
  public void setPriority( LoggingInterceptorEventPriority priority )
  {
    this.priority = priority;
  }

  /**
   * Returns the message formatted by the appender's layout.
   *
   * @return the message
   */
  public String getMessage()
  {
    return message;
  }

  /**
   * Sets the message formatted by the appender's layout.
   *
   * @param message the message
   */
  public void setMessage( String message )
  {
    this.message = message;
  }

  /**
   * Returns when the event was intercepted.
   *
   * @return when the event was intercepted
   */
  public Calendar getTimestamp()
  {
    return timestamp;
  }

  /**
   * Sets when the event was intercepted.
   *
   * @param timestamp when the event was intercepted
   */
  public void setTimestamp( Calendar timestamp )
  {
    this.timestamp = timestamp;
  }
}
