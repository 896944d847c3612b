package com.selnotec.core.config;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Application settings: the app.* configuration properties, overridden by the changes saved in
 * the database.
 */
public interface IApplicationConfigService
{
  /**
   * @param key the setting key without the app. prefix, e.g. smtp.host
   * @return the value, or null if not set
   */
  String getString ( String key );

  /**
   * @return the value as integer, or null if not set
   */
  Integer getInteger ( String key );

  /**
   * @return a date format with the pattern of the setting, e.g. timestampFormat
   */
  DateFormat getDateFormat ( String key, Locale locale );
}
