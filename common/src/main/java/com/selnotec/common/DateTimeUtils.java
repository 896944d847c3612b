package com.selnotec.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time utility methods.
 */
public final class DateTimeUtils {
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * ISO 8601 timestamp forms accepted by {@link #parseTimestampIso8601(String)}; the ones without a zone are read in
     * the JVM default time zone.
     */
    private static final String[] ISO8601_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss"
    };

    private DateTimeUtils() {
    }

    /**
     * Formats the supplied timestamp as <code>yyyy-MM-dd HH:mm:ss.SSS</code> in the JVM default time zone.
     *
     * @param millis timestamp in milliseconds since the epoch.
     * @return the formatted timestamp.
     */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }

    /**
     * Formats the supplied date as <code>yyyy-MM-dd</code> in the JVM default time zone.
     *
     * @param date a date.
     * @return the formatted date.
     */
    public static String formatDashedDateYYYYMMDD(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Parses a <code>yyyy-MM-dd</code> date in the JVM default time zone.
     *
     * @param s the date text.
     * @return the parsed date (midnight).
     * @throws ParseException if the text is not in the expected form.
     */
    public static Date parseDashedDateYYYYMMDD(String s) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    /**
     * Formats the supplied timestamp in the ISO 8601 form <code>yyyy-MM-ddTHH:mm:ss[.SSS][zone]</code>.
     *
     * @param millis timestamp in milliseconds since the epoch.
     * @param timeZone time zone the timestamp is expressed in.
     * @param includeTimeZone whether to append the zone offset (<code>Z</code> for UTC, otherwise e.g. <code>+01:00</code>).
     * @param includeMillis whether to include milliseconds.
     * @return the formatted timestamp.
     */
    public static String formatTimestampIso8601(long millis, TimeZone timeZone, boolean includeTimeZone,
                                                boolean includeMillis) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss" + (includeMillis ? ".SSS" : "") + (includeTimeZone ? "XXX" : "");

        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone);

        return format.format(new Date(millis));
    }

    /**
     * Parses an ISO 8601 timestamp <code>yyyy-MM-ddTHH:mm:ss[.SSS][zone]</code>; without a zone the JVM default time
     * zone applies.
     *
     * @param s the timestamp text.
     * @return the parsed timestamp.
     * @throws ParseException if the text is in none of the accepted forms.
     */
    public static Date parseTimestampIso8601(String s) throws ParseException {
        for (String pattern : ISO8601_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);

            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(s, pos);
            if (date != null && pos.getIndex() == s.length()) {
                return date;
            }
        }

        throw new ParseException("Unparseable ISO 8601 timestamp: " + s, 0);
    }

    /**
     * Returns a calendar in the supplied time zone set to the supplied date.
     *
     * @param date a date.
     * @param timeZone time zone of the calendar.
     * @return the calendar.
     */
    public static Calendar date2Calendar(Date date, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTime(date);

        return cal;
    }

    /**
     * Returns the number of calendar days from one calendar's date to the other's, each date taken in its calendar's
     * own time zone; negative if <code>to</code> lies before <code>from</code>. The time of day is ignored.
     *
     * @param from start calendar.
     * @param to end calendar.
     * @return the difference in days.
     */
    public static long diffDays(Calendar from, Calendar to) {
        return localDayNumber(to) - localDayNumber(from);
    }

    /**
     * Formats the supplied date with the {@link DateFormat#LONG} date style of the supplied locale.
     *
     * @param date a date.
     * @param locale a locale.
     * @return the formatted date.
     */
    public static String formatDateLong(Date date, Locale locale) {
        return DateFormat.getDateInstance(DateFormat.LONG, locale).format(date);
    }

    /**
     * Moves the supplied calendar to another time zone keeping its wall-clock fields (date and time of day), so the
     * instant it denotes changes.
     *
     * @param cal calendar to change.
     * @param timeZone new time zone.
     */
    public static void overrideTimeZone(Calendar cal, TimeZone timeZone) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND);

        cal.setTimeZone(timeZone);
        cal.set(year, month, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
    }

    private static long localDayNumber(Calendar cal) {
        long millis = cal.getTimeInMillis();

        return Math.floorDiv(millis + cal.getTimeZone().getOffset(millis), MILLIS_PER_DAY);
    }
}
