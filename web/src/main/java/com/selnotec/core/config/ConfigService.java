/*
 * Hands the client the application settings as plain config entries by copying the application
 * config service's entries into a new list.
 */
package com.selnotec.core.config;

import com.selnotec.domain.model.config.ConfigEntry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link IConfigService} answering the application settings of the {@link IApplicationConfigService}.
 */
public class ConfigService
  implements IConfigService
{
  private IApplicationConfigService applicationConfigService;

  public void setApplicationConfigService ( IApplicationConfigService applicationConfigService )
  {
    this.applicationConfigService = applicationConfigService;
  }

  @Override
  public Collection<ConfigEntry> getEntries ()
  {
    // A new list is built on each call, so callers can change it without changing the source
    // collection.
    return new ArrayList<ConfigEntry> ( applicationConfigService.getEntries () );
  }
}
