package com.selnotec.domain.convert.log;

import com.selnotec.common.CommonConst;
import com.selnotec.common.DateTimeUtils;
import com.selnotec.domain.model.log.LoggingEvent;

import java.util.List;

/**
 * Converts a job execution's log lines to plain text.
 */
public final class LoggingEventsConverter
{
  public static final LoggingEventsConverter INSTANCE = new LoggingEventsConverter ();

  private LoggingEventsConverter ()
  {
  }

  /**
   * @return one line per event, "yyyy-MM-dd HH:mm:ss.SSS PRIORITY message", the time in the JVM's
   *         default time zone; a message of several lines keeps them
   */
  public String toText ( List<LoggingEvent> loggingEvents )
  {
    StringBuilder text = new StringBuilder ();
    for ( LoggingEvent loggingEvent : loggingEvents )
    {
      if ( loggingEvent.getTimestamp () != null )
      {
        text.append ( DateTimeUtils.formatTimestamp ( loggingEvent.getTimestamp ().getTimeInMillis () ) ).append ( ' ' );
      }
      text.append ( String.format ( "%-5s ", loggingEvent.getPriority () ) );
      String message = loggingEvent.getMessage () == null ? "" : loggingEvent.getMessage ();
      text.append ( message );
      if ( !message.endsWith ( "\n" ) )
      {
        text.append ( CommonConst.NL );
      }
    }
    return text.toString ();
  }
}
