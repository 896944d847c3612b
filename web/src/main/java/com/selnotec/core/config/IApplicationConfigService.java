package com.selnotec.core.config;

import com.selnotec.domain.model.config.ApplicationConfigEntry;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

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

  /**
   * @return the time zone of the setting, e.g. timeZone; the JVM's default time zone if not set
   */
  TimeZone getTimeZone ( String key );

  /**
   * @return every setting with its value and default value, by key
   */
  Collection<ApplicationConfigEntry> getEntries ();

  /**
   * Saves changed settings; a null value drops the saved change, so the default applies again.
   *
   * @param changes values by setting key
   */
  void applyChanges ( Map<String, Object> changes );
}
