package com.selnotec.core.connection;

import com.selnotec.domain.model.config.ConfigEntry;
import com.selnotec.domain.model.scheduler.SchedulerType;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The configuration of the scheduler connections: the master entries of a scheduler type, which
 * a connection's own values override.
 */
public interface IConnectionConfigService
{
  /**
   * @return the connection's entries: its own values over the master entries
   */
  List<ConfigEntry> getConfigEntries ( Long connectionId );

  /**
   * @return the default entries of the connections to schedulers of the type
   */
  List<ConfigEntry> getSchedulerConnectionMasterEntries ( SchedulerType schedulerType );

  /**
   * @return the time zone of the connection's entry, e.g. timeZone
   */
  TimeZone getTimeZone ( String key, Long connectionId );

  /**
   * @return a date format with the pattern of the connection's entry (e.g. timestampFormat) in the
   *         connection's time zone
   */
  DateFormat getDateFormat ( String key, Locale locale, Long connectionId );
}
