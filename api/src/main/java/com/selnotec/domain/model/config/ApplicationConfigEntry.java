package com.selnotec.domain.model.config;

/**
 * An application setting: a key, its value and the default value that applies when no change is
 * saved.
 */
public class ApplicationConfigEntry
  extends ConfigEntry
{
  private static final long serialVersionUID = 1L;

  private String defaultValue;

  public ApplicationConfigEntry ()
  {
  }

  public ApplicationConfigEntry ( String key, String value, String defaultValue )
  {
    super ( key, value );
    this.defaultValue = defaultValue;
  }

  public String getDefaultValue ()
  {
    return defaultValue;
  }

  public void setDefaultValue ( String defaultValue )
  {
    this.defaultValue = defaultValue;
  }
}
