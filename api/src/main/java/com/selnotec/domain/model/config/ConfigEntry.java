/*
 * Pairs a key with a value. ApplicationConfigEntry extends it with a default value and passes its
 * key and value to the two-argument constructor.
 */
package com.selnotec.domain.model.config;

import java.io.Serializable;

/**
 * A configuration entry: a key and its value.
 */
public class ConfigEntry
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String key;
  private String value;

  /**
   * Leaves key and value null until the setters run.
   */
  public ConfigEntry ()
  {
  }

  public ConfigEntry ( String key, String value )
  {
    this.key = key;
    this.value = value;
  }

  public String getKey ()
  {
    return key;
  }

  public void setKey ( String key )
  {
    this.key = key;
  }

  public String getValue ()
  {
    return value;
  }

  public void setValue ( String value )
  {
    this.value = value;
  }
}
