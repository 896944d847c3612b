package com.selnotec.web.extjs.js;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.model.config.ApplicationConfigEntry;
import com.selnotec.web.SelnoTecActionBase;

import java.util.Collection;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Stripes action used to load the JavaScript representation of the application config entries.
 *
 */
@UrlBinding( "/js/JsApplicationConfig.action" )
public class JsApplicationConfigAction
  extends SelnoTecActionBase
{
  // ---< Class constants >------------------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( JsApplicationConfigAction.class );


  // ---< Instance variables >---------------------------------------------------------------------------------------------

  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;


  // ---< Public >---------------------------------------------------------------------------------------------------------

  /**
   * Returns all application config entries in JSON format. Used by the JSP to render JavaScript code.
   *
   * @return JSON representation of all application config entries as {@code String}.
   */
  public String getEntriesJson()
  {
    // Called by the JSP while it renders, so every render reads the entries anew.
    Collection<ApplicationConfigEntry> entries = applicationConfigService.getEntries();
    JsonDataMap root = jsonConverterService.convertConfigEntryList( entries );
    // Returned as a String so the JSP can embed it directly in the generated JavaScript.
    return ( SelnoTecJsonSerializer.INSTANCE.serializeObject( root ) );
  }

  /**
   * Forwards to JSP where JavaScript code is produced.
   *
   * @return Resolution to JSP where JSON representation of config entries is embedded.
   */
  @HandlesEvent( "load" )
  public Resolution onLoad()
  {
    // A forward keeps this action bean in the request, so the JSP can call getEntriesJson during
    // the same request.
    return getResolutionHelper().forward( "/WEB-INF/jsp/js/ApplicationConfig.jsp" );
  }


  // ---< Private >--------------------------------------------------------------------------------------------------------
  // ---< Static >---------------------------------------------------------------------------------------------------------
}
