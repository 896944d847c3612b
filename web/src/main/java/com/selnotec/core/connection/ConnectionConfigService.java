/*
 * Builds a scheduler connection's configuration from the application settings of the master keys,
 * then overlays the values stored for that connection in connection_config. getTimeZone and
 * getDateFormat both resolve values through getValue, which rebuilds the whole entry list from the
 * database on every call.
 */
package com.selnotec.core.connection;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.domain.model.config.ConfigEntry;
import com.selnotec.domain.model.scheduler.SchedulerType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * {@link IConnectionConfigService}: the master entries of a scheduler type are the application
 * settings of the same keys; a connection's own values are stored in the connection_config table.
 */
public class ConnectionConfigService
  implements IConnectionConfigService
{
  /**
   * The keys of the entries of every scheduler connection.
   */
  private static final List<String> MASTER_KEYS = Arrays.asList ( "timeZone", "timestampFormat" );

  private IApplicationConfigService applicationConfigService;
  private JdbcTemplate jdbcTemplate;

  public void setApplicationConfigService ( IApplicationConfigService applicationConfigService )
  {
    this.applicationConfigService = applicationConfigService;
  }

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public List<ConfigEntry> getSchedulerConnectionMasterEntries ( SchedulerType schedulerType )
  {
    List<ConfigEntry> entries = new ArrayList<> ();
    // The scheduler type is not consulted, so every type gets the same two entries, each holding
    // the application setting's current value or null.
    for ( String key : MASTER_KEYS )
    {
      entries.add ( new ConfigEntry ( key, applicationConfigService.getString ( key ) ) );
    }
    return entries;
  }

  @Override
  public List<ConfigEntry> getConfigEntries ( Long connectionId )
  {
    List<String> types = jdbcTemplate.queryForList ( "SELECT scheduler_type FROM connections WHERE id = ?",
                                                     String.class, connectionId );
    // A connection id with no row falls back to QUARTZ.
    List<ConfigEntry> entries = getSchedulerConnectionMasterEntries (
      types.isEmpty () ? SchedulerType.QUARTZ : SchedulerType.fromValue ( types.get ( 0 ) ) );
    for ( Map<String, Object> row : jdbcTemplate.queryForList (
      "SELECT config_key, config_value FROM connection_config WHERE connection_id = ?", connectionId ) )
    {
      for ( ConfigEntry entry : entries )
      {
        // Rows whose key is not a master key match no entry and are dropped, so a connection can
        // override only timeZone and timestampFormat.
        if ( entry.getKey ().equals ( row.get ( "config_key" ) ) )
        {
          entry.setValue ( (String) row.get ( "config_value" ) );
        }
      }
    }
    return entries;
  }

  @Override
  public TimeZone getTimeZone ( String key, Long connectionId )
  {
    String value = getValue ( key, connectionId );
    // A blank or unset value gives the JVM default zone; an unknown zone id gives GMT, as
    // TimeZone.getTimeZone does.
    return StringUtils.isBlank ( value ) ? TimeZone.getDefault () : TimeZone.getTimeZone ( value.trim () );
  }

  @Override
  public DateFormat getDateFormat ( String key, Locale locale, Long connectionId )
  {
    DateFormat dateFormat = new SimpleDateFormat ( getValue ( key, connectionId ), locale );
    // The zone always comes from the timeZone entry, whatever key the pattern came from. For
    // example, a timestampFormat of yyyy-MM-dd HH:mm on a connection whose timeZone is
    // Europe/Berlin formats in Berlin time.
    dateFormat.setTimeZone ( getTimeZone ( "timeZone", connectionId ) );
    return dateFormat;
  }

  private String getValue ( String key, Long connectionId )
  {
    for ( ConfigEntry entry : getConfigEntries ( connectionId ) )
    {
      if ( entry.getKey ().equals ( key ) )
      {
        return entry.getValue ();
      }
    }
    // Thrown for any key other than the master keys, since only those entries exist.
    throw new IllegalArgumentException ( "No connection configuration entry: " + key );
  }
}
