/*
 * Tests LicensedProductFeatures against a licence built in memory, with QuartzFeatureProvider
 * supplying the edition feature sets. Each test builds a fresh instance through the helper, so the
 * lazy init runs anew each time. The tests check that the key's features override the edition's,
 * that values come back typed, and that unknown features and products raise LicenseException.
 */
package com.selnotec.license.v1_0.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.selnotec.license.v1_0.ILicenseManager;
import com.selnotec.license.v1_0.LicenseException;
import com.selnotec.license.v1_0.domain.Feature;
import com.selnotec.license.v1_0.domain.FeatureSet;
import com.selnotec.license.v1_0.domain.FeatureType;
import com.selnotec.license.v1_0.domain.License;
import com.selnotec.license.v1_0.domain.Product;
import com.selnotec.license.v1_0.domain.Products;
import com.selnotec.license.v1_0.impl.product.selnotec.features.QuartzFeatureProvider;

import java.util.Calendar;

import org.junit.Test;

/**
 * The licence's product features: the edition's features merged with the key's, typed values.
 */
public class LicensedProductFeaturesTest
{
  /**
   * The productId argument names the product placed in the licence, but the instance always looks
   * for "SelnoTec", so any other ID makes init find no product.
   */
  private static LicensedProductFeatures features ( String productId, String edition, FeatureSet keySet )
  {
    Product product = new Product ();
    product.setId ( productId );
    product.setEdition ( edition );
    product.getFeatureSet ().add ( keySet );
    // Final because the anonymous licence manager below captures it and returns this same object
    // on every call.
    final License license = new License ();
    license.setProducts ( new Products () );
    license.getProducts ().getProduct ().add ( product );

    LicensedProductFeatures features = new LicensedProductFeatures ();
    features.setProductId ( "SelnoTec" );
    features.setEditionFeatureSource ( new QuartzFeatureProvider () );
    features.setLicenseManager ( new ILicenseManager<License> ()
    {
      @Override
      public License getLicense ()
      {
        return license;
      }
    } );
    return features;
  }

  @Test
  public void mergesEditionAndKeyFeaturesWithTypedValues ()
  {
    LicensedProductFeatures features = features ( "SelnoTec", "Standard", new FeatureSet ().withId ( "General" ).withFeature (
      new Feature ().withId ( "ConnectionService" ).withType ( FeatureType.BOOLEAN ).withValue ( "false" ),
      new Feature ().withId ( "SoftwareMaintenanceExpiry" ).withType ( FeatureType.DATE ).withValue ( "2030-05-31" ) ) );

    // the key's value wins over the edition's (STANDARD: true)
    assertFalse ( features.getFeatureValueBoolean ( "General", "ConnectionService" ) );
    // Integer.MAX_VALUE is how toValue reports an "unlimited" INTEGER feature.
    assertEquals ( Integer.MAX_VALUE, features.getFeatures ( "Quartz" ).get ( "MaxJobsPerScheduler" ) );
    assertEquals ( Boolean.TRUE, features.getFeatures ( "Quartz" ).get ( "PollMonitoring" ) );
    Calendar expiry = features.getFeatureValueDate ( "General", "SoftwareMaintenanceExpiry" );
    assertEquals ( 2030, expiry.get ( Calendar.YEAR ) );
    // Calendar months count from zero, so the parsed "2030-05-31" gives MAY (4), not 5.
    assertEquals ( Calendar.MAY, expiry.get ( Calendar.MONTH ) );
    assertEquals ( FeatureType.INTEGER, features.getFeatureType ( "Quartz", "MaxTriggersPerJob" ) );
    assertEquals ( "Standard", features.getProductEdition () );
  }

  @Test
  public void refusesUnlicensedFeaturesAndProducts ()
  {
    // The key's General set adds no features, so the merged General set holds only what the Lite
    // edition supplies.
    LicensedProductFeatures features = features ( "SelnoTec", "Lite", new FeatureSet ().withId ( "General" ) );
    assertEquals ( 10, features.getFeatures ( "Quartz" ).get ( "MaxJobsPerScheduler" ) );
    try
    {
      // With no OEM entry in General, getFeature throws; isFeatureEnabled would turn the same case
      // into false.
      features.getFeatureValueBoolean ( "General", "OEM" );
      fail ( "feature not in the licence" );
    }
    catch ( LicenseException expected )
    {
    }
    try
    {
      // getFeatureSetIds is the first call on this instance, so it triggers init and the failed
      // product lookup.
      features ( "Other", "Lite", new FeatureSet ().withId ( "General" ) ).getFeatureSetIds ();
      fail ( "product not in the licence" );
    }
    catch ( LicenseException expected )
    {
    }
  }
}
