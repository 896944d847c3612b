package com.selnotec.core.config;

import com.selnotec.domain.model.config.ConfigEntry;

import java.util.Collection;

/**
 * The configuration entries that the client loads at start.
 */
public interface IConfigService
{
  /**
   * @return the entries by key
   */
  Collection<ConfigEntry> getEntries ();
}
