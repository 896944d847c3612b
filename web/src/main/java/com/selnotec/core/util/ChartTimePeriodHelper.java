package com.selnotec.core.util;

import com.selnotec.domain.model.common.TimePeriodLength;
import com.selnotec.domain.type.FixedTimePeriod;

import org.springframework.context.MessageSource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The periods of the statistics charts and their parts, one chart point each: the minutes of an
 * HOUR, the hours of a DAY, the days of a WEEK or MONTH and the months of a QUARTER or YEAR; with
 * their labels in a locale. Weeks start on Monday and are numbered as in ISO 8601. Labels are in the
 * time zone of the calendars they are made from.
 */
public class ChartTimePeriodHelper
{
  private static final String MSG_PREFIX = ChartTimePeriodHelper.class.getName () + ".";

  private final TimePeriodLength periodLength;
  private final Locale locale;
  private final MessageSource messageSource;

  private ChartTimePeriodHelper ( TimePeriodLength periodLength, Locale locale, MessageSource messageSource )
  {
    this.periodLength = periodLength;
    this.locale = locale;
    this.messageSource = messageSource;
  }

  /**
   * @param messageSource the source of the words of the labels of weeks and quarters
   * @return the helper that labels the periods of the length and their parts
   */
  public static ChartTimePeriodHelper create ( TimePeriodLength periodLength, Locale locale,
    MessageSource messageSource )
  {
    return new ChartTimePeriodHelper ( periodLength, locale, messageSource );
  }

  /**
   * @return the period of the length that holds the instant, its bounds in the time zone
   */
  public static FixedTimePeriod getTimePeriod ( TimePeriodLength periodLength, Date instant, TimeZone timeZone )
  {
    Calendar from = Calendar.getInstance ( timeZone );
    from.setFirstDayOfWeek ( Calendar.MONDAY );
    from.setMinimalDaysInFirstWeek ( 4 );
    from.setTime ( instant );
    from.set ( Calendar.MILLISECOND, 0 );
    from.set ( Calendar.SECOND, 0 );
    from.set ( Calendar.MINUTE, 0 );
    if ( periodLength != TimePeriodLength.HOUR )
    {
      from.set ( Calendar.HOUR_OF_DAY, 0 );
    }

    Calendar to = (Calendar) from.clone ();
    switch ( periodLength )
    {
      case HOUR:
        to.add ( Calendar.HOUR_OF_DAY, 1 );
        break;

      case DAY:
        to.add ( Calendar.DAY_OF_MONTH, 1 );
        break;

      case WEEK:
        from.add ( Calendar.DAY_OF_MONTH, -( ( from.get ( Calendar.DAY_OF_WEEK ) - Calendar.MONDAY + 7 ) % 7 ) );
        to = (Calendar) from.clone ();
        to.add ( Calendar.DAY_OF_MONTH, 7 );
        break;

      case MONTH:
        from.set ( Calendar.DAY_OF_MONTH, 1 );
        to = (Calendar) from.clone ();
        to.add ( Calendar.MONTH, 1 );
        break;

      case QUARTER:
        from.set ( Calendar.DAY_OF_MONTH, 1 );
        from.set ( Calendar.MONTH, from.get ( Calendar.MONTH ) / 3 * 3 );
        to = (Calendar) from.clone ();
        to.add ( Calendar.MONTH, 3 );
        break;

      case YEAR:
        from.set ( Calendar.DAY_OF_MONTH, 1 );
        from.set ( Calendar.MONTH, Calendar.JANUARY );
        to = (Calendar) from.clone ();
        to.add ( Calendar.YEAR, 1 );
        break;

      default:
        throw new IllegalArgumentException ( "Unexpected period length: " + periodLength );
    }
    to.add ( Calendar.MILLISECOND, -1 );
    return new FixedTimePeriod ( periodLength, from, to );
  }

  /**
   * @return the starts of the parts of the period, in order
   */
  public static List<Calendar> getSubPeriodStarts ( FixedTimePeriod period )
  {
    int field;
    switch ( period.getLength () )
    {
      case HOUR:
        field = Calendar.MINUTE;
        break;

      case DAY:
        field = Calendar.HOUR_OF_DAY;
        break;

      case WEEK:
      case MONTH:
        field = Calendar.DAY_OF_MONTH;
        break;

      case QUARTER:
      case YEAR:
        field = Calendar.MONTH;
        break;

      default:
        throw new IllegalArgumentException ( "Unexpected period length: " + period.getLength () );
    }

    List<Calendar> starts = new ArrayList<> ();
    Calendar start = (Calendar) period.getFrom ().clone ();
    while ( !start.after ( period.getTo () ) )
    {
      starts.add ( (Calendar) start.clone () );
      start.add ( field, 1 );
    }
    return starts;
  }

  /**
   * @return the label of the period, e.g. "May 2024" for a MONTH
   */
  public String getPeriodLabel ( FixedTimePeriod period )
  {
    Calendar from = period.getFrom ();
    switch ( periodLength )
    {
      case HOUR:
        return format ( DateFormat.getDateTimeInstance ( DateFormat.MEDIUM, DateFormat.SHORT, locale ), from );

      case DAY:
        return format ( DateFormat.getDateInstance ( DateFormat.FULL, locale ), from );

      case WEEK:
      {
        DateFormat dateFormat = DateFormat.getDateInstance ( DateFormat.MEDIUM, locale );
        return messageSource.getMessage ( MSG_PREFIX + "week", new Object[] {
          String.valueOf ( from.get ( Calendar.WEEK_OF_YEAR ) ), String.valueOf ( from.getWeekYear () ),
          format ( dateFormat, from ), format ( dateFormat, period.getTo () ) }, locale );
      }

      case MONTH:
        return format ( new SimpleDateFormat ( "LLLL yyyy", locale ), from );

      case QUARTER:
        return messageSource.getMessage ( MSG_PREFIX + "quarter", new Object[] {
          String.valueOf ( from.get ( Calendar.MONTH ) / 3 + 1 ), String.valueOf ( from.get ( Calendar.YEAR ) ) },
          locale );

      case YEAR:
        return String.valueOf ( from.get ( Calendar.YEAR ) );

      default:
        throw new IllegalArgumentException ( "Unexpected period length: " + periodLength );
    }
  }

  /**
   * @return the label of the part of a period, e.g. "13:00" for an hour of a DAY
   */
  public String getSubPeriodLabel ( Calendar subPeriodStart )
  {
    switch ( periodLength )
    {
      case HOUR:
      case DAY:
        return format ( DateFormat.getTimeInstance ( DateFormat.SHORT, locale ), subPeriodStart );

      case WEEK:
        return format ( new SimpleDateFormat ( "EEE", locale ), subPeriodStart );

      case MONTH:
        return String.valueOf ( subPeriodStart.get ( Calendar.DAY_OF_MONTH ) );

      case QUARTER:
      case YEAR:
        return format ( new SimpleDateFormat ( "LLL", locale ), subPeriodStart );

      default:
        throw new IllegalArgumentException ( "Unexpected period length: " + periodLength );
    }
  }

  private static String format ( DateFormat dateFormat, Calendar calendar )
  {
    dateFormat.setTimeZone ( calendar.getTimeZone () );
    return dateFormat.format ( calendar.getTime () );
  }
}
