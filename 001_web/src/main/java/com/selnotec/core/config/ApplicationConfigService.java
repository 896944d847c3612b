package com.selnotec.core.config;

import com.selnotec.common.text.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * {@link IApplicationConfigService} over the app.* configuration properties and the app_config
 * table, whose rows override them.
 */
public class ApplicationConfigService
  implements IApplicationConfigService
{
  private static final String KEY_PREFIX = "app.";

  private Properties configProperties;
  private JdbcTemplate jdbcTemplate;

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
    List<String> values = jdbcTemplate.queryForList ( "SELECT config_value FROM app_config WHERE config_key = ?",
                                                      String.class, key );
    return values.isEmpty () ? configProperties.getProperty ( KEY_PREFIX + key ) : values.get ( 0 );
  }

  @Override
  public Integer getInteger ( String key )
  {
    String value = getString ( key );
    return StringUtils.isBlank ( value ) ? null : Integer.valueOf ( value.trim () );
  }

  @Override
  public DateFormat getDateFormat ( String key, Locale locale )
  {
    return new SimpleDateFormat ( getString ( key ), locale );
  }
}
