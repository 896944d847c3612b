package com.selnotec.domain.model.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.selnotec.domain.convert.common.DayTimeConverter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A time of day to the minute, e.g. the bound of a daily window. Its JSON and XML form is the text
 * "HH:mm", e.g. "08:30".
 *
 * @see DayTimeConverter
 */
@XmlJavaTypeAdapter ( DayTime.TextAdapter.class )
public class DayTime
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final int hour;
  private final int minute;

  /**
   * @param hour 0 to 23
   * @param minute 0 to 59
   * @throws IllegalArgumentException for a value out of range
   */
  public DayTime ( int hour, int minute )
  {
    if ( hour < 0 || hour > 23 || minute < 0 || minute > 59 )
    {
      throw new IllegalArgumentException ( "Invalid time of day: " + hour + ':' + minute );
    }
    this.hour = hour;
    this.minute = minute;
  }

  /**
   * @return the time of day of the "HH:mm" text, null for a blank one
   * @throws IllegalArgumentException for a text in another form
   */
  @JsonCreator
  public static DayTime valueOf ( String value )
  {
    return DayTimeConverter.INSTANCE.fromString ( value );
  }

  public int getHour ()
  {
    return hour;
  }

  public int getMinute ()
  {
    return minute;
  }

  /**
   * @return the "HH:mm" form
   */
  @JsonValue
  @Override
  public String toString ()
  {
    return DayTimeConverter.INSTANCE.toString ( this );
  }

  /**
   * Maps the time of day to its text in XML.
   */
  public static class TextAdapter
    extends XmlAdapter<String, DayTime>
  {
    @Override
    public DayTime unmarshal ( String value )
    {
      return valueOf ( value );
    }

    @Override
    public String marshal ( DayTime dayTime )
    {
      return dayTime == null ? null : dayTime.toString ();
    }
  }
}
