package com.selnotec.common.i18n;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Locale-bound formatting helper.
 */
public class I18n {
    /**
     * Date/time format styles, mapped to the {@link DateFormat} styles.
     */
    public enum DateTimeStyle {
        SHORT(DateFormat.SHORT),
        MEDIUM(DateFormat.MEDIUM),
        LONG(DateFormat.LONG),
        FULL(DateFormat.FULL);

        private final int dateFormatStyle;

        DateTimeStyle(int dateFormatStyle) {
            this.dateFormatStyle = dateFormatStyle;
        }
    }

    private final Locale locale;

    /**
     * @param locale locale to format for.
     */
    public I18n(Locale locale) {
        this.locale = locale;
    }

    /**
     * Formats the date part of the supplied date in the supplied style of this locale (JVM default time zone).
     *
     * @param date a date, may be <code>null</code>.
     * @param style format style.
     * @return the formatted date, or <code>null</code> for a <code>null</code> date.
     */
    public String formatDate(Date date, DateTimeStyle style) {
        if (date == null) {
            return null;
        }

        return DateFormat.getDateInstance(style.dateFormatStyle, locale).format(date);
    }
}
