package com.selnotec.web.extjs.js.util.license;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.web.SelnoTecActionBase;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the features of the licensed product. The features are accessible in the form of a JavaScript
 * object.
 *
 */
@UrlBinding( "/js/util/license/JsLicensedProductFeatures.action" )
public class JsLicensedProductFeaturesAction
    extends SelnoTecActionBase
{

  /**
   * Logger for this class.
   */
  private static final Logger log = LoggerFactory.getLogger( JsLicensedProductFeaturesAction.class );


  /**
   * Returns product features in the JSON format.
   *
   * @return the product features in the JSON format.
   */
  public String getFeatureSetsJson()
  {
    JsonDataMap jsRoot = new JsonDataMap();

    ILicensedProductFeatures licensedProductFeatures = getLicensedProductFeatures();

    // Adds one entry per feature set, keyed by its id. With no feature sets, jsRoot stays empty
    // and still gets serialized.
    for ( String featureSetId : licensedProductFeatures.getFeatureSetIds() )
    {
      jsRoot.put( featureSetId, licensedProductFeatures.getFeatures( featureSetId ) );
    }

    return SelnoTecJsonSerializer.INSTANCE.serializeObject( jsRoot );
  }


  /**
   * Handles the Load event.
   *
   * @return a resolution representing this action.
   */
  @HandlesEvent( "load" )
  public Resolution onLoad()
  {
    // The JSP pulls getFeatureSetsJson() while rendering, so renaming that getter affects the
    // page.
    return getResolutionHelper().forward( "/WEB-INF/jsp/js/util/license/LicensedProductFeatures.jsp" );
  }

}
