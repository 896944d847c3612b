/*
 * Resolves application settings from the app_config table first and from the configuration
 * properties second, so a stored row overrides the property default. The typed getters all read
 * through getString. getEntries merges both sources into one sorted list. applyChanges writes or
 * deletes the rows that getString reads, then records one audit entry for the whole batch.
 */
package com.selnotec.core.config;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.audit.IAuditTrailService;
import com.selnotec.domain.model.audit.AuditTrailEntryCategory;
import com.selnotec.domain.model.config.ApplicationConfigEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * {@link IApplicationConfigService} over the app.* configuration properties and the app_config
 * table, whose rows override them.
 */
public class ApplicationConfigService
  implements IApplicationConfigService
{
  /**
   * Used only for the property lookup: key smtp.host reads property app.smtp.host, while
   * app_config stores the bare key.
   */
  private static final String KEY_PREFIX = "app.";

  private Properties configProperties;
  private JdbcTemplate jdbcTemplate;
  private IAuditTrailService auditTrailService;

  public void setAuditTrailService ( IAuditTrailService auditTrailService )
  {
    this.auditTrailService = auditTrailService;
  }

  public void setConfigProperties ( Properties configProperties )
  {
    this.configProperties = configProperties;
  }

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public String getString ( String key )
  {
    // The table is queried on every call, so saved changes apply at once.
    List<String> values = jdbcTemplate.queryForList ( "SELECT config_value FROM app_config WHERE config_key = ?",
                                                      String.class, key );
    return values.isEmpty () ? configProperties.getProperty ( KEY_PREFIX + key ) : values.get ( 0 );
  }

  @Override
  public Integer getInteger ( String key )
  {
    String value = getString ( key );
    // A blank or missing value gives null; text such as "ten" throws NumberFormatException.
    return StringUtils.isBlank ( value ) ? null : Integer.valueOf ( value.trim () );
  }

  @Override
  public DateFormat getDateFormat ( String key, Locale locale )
  {
    // No time zone is set on the format, so it formats in the JVM's default zone.
    return new SimpleDateFormat ( getString ( key ), locale );
  }

  @Override
  public TimeZone getTimeZone ( String key )
  {
    String value = getString ( key );
    return StringUtils.isBlank ( value ) ? TimeZone.getDefault () : TimeZone.getTimeZone ( value.trim () );
  }

  @Override
  public Collection<ApplicationConfigEntry> getEntries ()
  {
    Map<String, ApplicationConfigEntry> entries = new TreeMap<> ();
    for ( String name : configProperties.stringPropertyNames () )
    {
      if ( name.startsWith ( KEY_PREFIX ) )
      {
        String key = name.substring ( KEY_PREFIX.length () );
        String defaultValue = configProperties.getProperty ( name );
        // A property-only setting starts with its value equal to its default, e.g.
        // app.timeZone=UTC gives key timeZone, value UTC, default UTC.
        entries.put ( key, new ApplicationConfigEntry ( key, defaultValue, defaultValue ) );
      }
    }
    for ( Map<String, Object> row : jdbcTemplate.queryForList ( "SELECT config_key, config_value FROM app_config" ) )
    {
      String key = (String) row.get ( "config_key" );
      ApplicationConfigEntry entry = entries.get ( key );
      if ( entry == null )
      {
        // A row with no property behind it has a null default.
        entries.put ( key, new ApplicationConfigEntry ( key, (String) row.get ( "config_value" ), null ) );
      }
      else
      {
        // Only the value changes; the default stays the property's.
        entry.setValue ( (String) row.get ( "config_value" ) );
      }
    }
    return new ArrayList<> ( entries.values () );
  }

  @Override
  public void applyChanges ( Map<String, Object> changes )
  {
    for ( Map.Entry<String, Object> change : changes.entrySet () )
    {
      String key = change.getKey ();
      if ( change.getValue () == null )
      {
        jdbcTemplate.update ( "DELETE FROM app_config WHERE config_key = ?", key );
      }
      else
      {
        String value = String.valueOf ( change.getValue () );
        // The insert runs only when the update touched no row, so this method adds a row only for
        // a key that has none.
        if ( jdbcTemplate.update ( "UPDATE app_config SET config_value = ? WHERE config_key = ?", value, key ) == 0 )
        {
          jdbcTemplate.update ( "INSERT INTO app_config (config_key, config_value) VALUES (?, ?)", key, value );
        }
      }
    }
    // Written once, after all rows, even for an empty map, with the changed keys as text such as
    // "[smtp.host, timeZone]".
    auditTrailService.addEntry ( AuditTrailEntryCategory.APP_SETTINGS, "UPDATE", null, null,
                                 String.valueOf ( changes.keySet () ) );
  }
}
