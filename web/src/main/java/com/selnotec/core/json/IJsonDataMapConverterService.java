package com.selnotec.core.json;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.domain.model.config.ConfigEntry;

import java.util.Collection;

/**
 * Converts domain objects to the JSON data maps sent to the ExtJS client.
 */
public interface IJsonDataMapConverterService
{
  /**
   * @return the entries' values by key
   */
  JsonDataMap convertConfigEntries ( Collection<? extends ConfigEntry> entries );
}
