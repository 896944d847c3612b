package com.selnotec.domain.model.log;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A log line that a job logged while it ran, as the agent's interception appender caught it.
 */
public class LoggingEvent
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String priority;
  private String message;
  private Calendar timestamp;

  /**
   * @return TRACE, DEBUG, INFO, WARN or ERROR
   */
  public String getPriority ()
  {
    return priority;
  }

  public void setPriority ( String priority )
  {
    this.priority = priority;
  }

  /**
   * @return the message as the appender's layout formatted it, often with a trailing line break
   */
  public String getMessage ()
  {
    return message;
  }

  public void setMessage ( String message )
  {
    this.message = message;
  }

  /**
   * @return when the line was logged, null if unknown
   */
  public Calendar getTimestamp ()
  {
    return timestamp;
  }

  public void setTimestamp ( Calendar timestamp )
  {
    this.timestamp = timestamp;
  }
}
