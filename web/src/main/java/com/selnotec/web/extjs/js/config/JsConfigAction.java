/*
 * Serves the "load" event by forwarding to a JSP, and offers getEntriesJson as a read-only
 * property that turns the current configuration into JSON. The getter fetches every configuration
 * entry from the config service, converts the whole collection into a JsonDataMap with the
 * converter service, and serializes that map to a string. Each call therefore reflects the entries
 * as they stand at that moment.
 */
package com.selnotec.web.extjs.js.config;

import com.selnotec.core.config.IConfigService;
import com.selnotec.core.json.IJsonDataMapConverterService;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.config.ConfigEntry;
import com.selnotec.web.SelnoTecActionBase;
import com.selnotec.common.json.JsonDataMap;

import java.util.Collection;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UrlBinding ( "/js/JsConfig.action" )
public class JsConfigAction extends SelnoTecActionBase
{
  private static final Logger log = LoggerFactory.getLogger ( JsConfigAction.class );

  @SpringBean ( "configService" )
  private IConfigService configService;

  @SpringBean ( "jsonDataMapConverterService" )
  private IJsonDataMapConverterService jsonDataMapConverterService;

  // -------------------------------------------------------------------------------------------------
  // onLoad event
  // -------------------------------------------------------------------------------------------------

  @HandlesEvent ( "load" )
  public Resolution onLoad ()
  {
    return getResolutionHelper ().forward ( "/WEB-INF/jsp/js/Config.jsp" );
  }

  // Nothing is cached in a field: every call repeats the fetch, the conversion and the
  // serialization, so repeated reads during one request do the full work each time.
  @SuppressWarnings ( { "UnusedDeclaration" } )
  public String getEntriesJson ()
  {
    Collection<ConfigEntry> entries = configService.getEntries ();

    JsonDataMap root = jsonDataMapConverterService.convertConfigEntries ( entries );

    return SelnoTecJsonSerializer.INSTANCE.serializeObject ( root );
  }
}
