package com.selnotec.domain.type;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * A timestamp together with its text in a date format, as the client shows it.
 */
public class FormattedTimestamp
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Calendar timestamp;
  private String formatted;

  /**
   * @return the timestamp with its text in the format (in the format's time zone), or null for a
   *         null timestamp
   */
  public static FormattedTimestamp create ( Calendar timestamp, DateFormat dateFormat )
  {
    if ( timestamp == null )
    {
      return null;
    }

    FormattedTimestamp formattedTimestamp = new FormattedTimestamp ();
    formattedTimestamp.timestamp = timestamp;
    formattedTimestamp.formatted = dateFormat.format ( timestamp.getTime () );
    return formattedTimestamp;
  }

  public Calendar getTimestamp ()
  {
    return timestamp;
  }

  public String getFormatted ()
  {
    return formatted;
  }
}
