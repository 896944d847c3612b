package com.selnotec.web.extjs.js.util.license;

import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.web.SelnoTecActionBase;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the basic information about the licensed product, such as the product name, edition and
 * version. This information is not written into the HTML response, rather it is provided as a separate
 * JavaScript object.
 *
 */
@UrlBinding( "/js/util/license/JsLicensedProduct.action" )
public class JsLicensedProductAction
    extends SelnoTecActionBase
{

  /**
   * Logger for this class.
   */
  private static final Logger log = LoggerFactory.getLogger( JsLicensedProductAction.class );


  /**
   * Returns the licensed product edition.
   *
   * @return the licensed product edition.
   */
  public String getProductEdition()
  {
    // Each getter asks getLicensedProductFeatures() again rather than keeping a copy, so every
    // call reflects the features the base class currently returns.
    ILicensedProductFeatures licensedProductFeatures = getLicensedProductFeatures();
    return licensedProductFeatures.getProductEdition();
  }

  /**
   * Returns the licensed product name.
   *
   * @return the licensed product name.
   */
  public String getProductName()
  {
    ILicensedProductFeatures licensedProductFeatures = getLicensedProductFeatures();
    return licensedProductFeatures.getProductName();
  }

  /**
   * Returns the licensed product version in the form of a JSON object.
   *
   * @return the licensed product version in the form of a JSON object.
   */
  public String getProductVersionJson()
  {
    ILicensedProductFeatures licensedProductFeatures = getLicensedProductFeatures();
    // The version is serialized to JSON rather than passed as a string, so the page can embed it
    // as a structured JavaScript object instead of plain text.
    return SelnoTecJsonSerializer.INSTANCE.serializeObject( licensedProductFeatures.getProductVersion() );
  }


  /**
   * Handles the Load event.
   *
   * @return a resolution representing this action.
   */
  @HandlesEvent( "load" )
  public Resolution onLoad()
  {
    // The JSP reads the getters above while rendering, so they must stay public bean getters under
    // their current names.
    return getResolutionHelper().forward( "/WEB-INF/jsp/js/util/license/LicensedProduct.jsp" );
  }

}
