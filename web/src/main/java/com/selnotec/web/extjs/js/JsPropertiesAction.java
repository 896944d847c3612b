package com.selnotec.web.extjs.js;

import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.web.SelnoTecActionBase;

import java.util.Properties;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SelnoTec Properties Stripes action used to load the JavaScript representation of the configuration properties.
 *
 */
@UrlBinding( "/js/JsProperties.action" )
public class JsPropertiesAction
  extends SelnoTecActionBase
{
  // ---< Class constants >------------------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( JsPropertiesAction.class );


  // ---< Instance variables >---------------------------------------------------------------------------------------------

  @SpringBean( "configProperties" )
  private Properties configProperties;


  // ---< Public >---------------------------------------------------------------------------------------------------------

  public String getPropertiesJson()
  {
    // Every entry in configProperties is serialized, so anything placed in that bean becomes
    // visible to the browser's JavaScript.
    return SelnoTecJsonSerializer.INSTANCE.serializeObject( configProperties );
  }

  /**
   * Forwards to JSP where JavaScript code is produced.
   *
   * @return Stripes forward resolution to JSP.
   */
  @HandlesEvent( "load" )
  public Resolution onLoad()
  {
    // A forward keeps this action bean available to the JSP, which calls getPropertiesJson while
    // rendering.
    return getResolutionHelper().forward( "/WEB-INF/jsp/js/Properties.jsp" );
  }


  // ---< Private >--------------------------------------------------------------------------------------------------------
  // ---< Static >---------------------------------------------------------------------------------------------------------
}
