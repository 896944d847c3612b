package com.selnotec.license.v1_0.impl;

import com.selnotec.license.v1_0.ILicenseManager;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.LicenseException;
import com.selnotec.license.v1_0.ProductVersion;
import com.selnotec.license.v1_0.domain.Feature;
import com.selnotec.license.v1_0.domain.FeatureSet;
import com.selnotec.license.v1_0.domain.FeatureType;
import com.selnotec.license.v1_0.domain.License;
import com.selnotec.license.v1_0.domain.Product;
import com.selnotec.license.v1_0.impl.product.EditionFeatureSource;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * Features of the licensed product: the feature sets of the product's edition, overridden and extended by the feature
 * sets of the product in the licence key (the key wins for the same set and feature ID). Built on first use.
 */
public class LicensedProductFeatures implements ILicensedProductFeatures
{
  private static final String UNLIMITED = "unlimited";

  private ILicenseManager<License> licenseManager;
  private EditionFeatureSource editionFeatureSource;
  private String productId;
  private String productName;
  private ProductVersion productVersion;

  private Product product;
  private Map<String, Map<String, Feature>> featureSets;

  /**
   * @param licenseManager the source of the licence.
   */
  public void setLicenseManager( ILicenseManager<License> licenseManager )
  {
    this.licenseManager = licenseManager;
  }

  /**
   * @param editionFeatureSource the source of the edition feature sets.
   */
  public void setEditionFeatureSource( EditionFeatureSource editionFeatureSource )
  {
    this.editionFeatureSource = editionFeatureSource;
  }

  /**
   * @param productId the ID of the product in the licence key.
   */
  public void setProductId( String productId )
  {
    this.productId = productId;
  }

  /**
   * @param productName the product name.
   */
  public void setProductName( String productName )
  {
    this.productName = productName;
  }

  /**
   * @param productVersion the product version; Spring converts "major.minor.maintenance" text through the
   *                       {@link ProductVersion#ProductVersion(String)} constructor.
   */
  public void setProductVersion( ProductVersion productVersion )
  {
    this.productVersion = productVersion;
  }

  @Override
  public String getProductName()
  {
    return productName;
  }

  @Override
  public String getProductEdition()
  {
    init();
    return product.getEdition();
  }

  @Override
  public ProductVersion getProductVersion()
  {
    return productVersion;
  }

  @Override
  public Set<String> getFeatureSetIds()
  {
    init();
    return Collections.unmodifiableSet( featureSets.keySet() );
  }

  @Override
  public Map<String, Object> getFeatures( String featureSetId )
  {
    Map<String, Object> values = new LinkedHashMap<>();
    for ( Feature feature : getFeatureSet( featureSetId ).values() )
    {
      values.put( feature.getId(), toValue( feature ) );
    }
    return values;
  }

  @Override
  public FeatureType getFeatureType( String featureSetId, String featureId )
  {
    return getFeature( featureSetId, featureId ).getType();
  }

  @Override
  public Calendar getFeatureValueDate( String featureSetId, String featureId )
  {
    return (Calendar) toValue( getFeature( featureSetId, featureId ) );
  }

  @Override
  public boolean getFeatureValueBoolean( String featureSetId, String featureId )
  {
    return (Boolean) toValue( getFeature( featureSetId, featureId ) );
  }

  /**
   * Finds the product in the licence and merges the edition's feature sets with the key's own.
   */
  private synchronized void init()
  {
    if ( featureSets != null )
    {
      return;
    }
    Product found = null;
    for ( Product p : licenseManager.getLicense().getProducts().getProduct() )
    {
      if ( productId.equals( p.getId() ) )
      {
        found = p;
        break;
      }
    }
    if ( found == null )
    {
      throw new LicenseException( "Product with ID: " + productId + " not found in license." );
    }
    Map<String, Map<String, Feature>> merged = new LinkedHashMap<>();
    List<FeatureSet> editionSets = editionFeatureSource.getFeatureSets( found );
    if ( editionSets != null )
    {
      merge( merged, editionSets );
    }
    merge( merged, found.getFeatureSet() );
    product = found;
    featureSets = merged;
  }

  private static void merge( Map<String, Map<String, Feature>> target, List<FeatureSet> sets )
  {
    for ( FeatureSet set : sets )
    {
      Map<String, Feature> features = target.get( set.getId() );
      if ( features == null )
      {
        features = new LinkedHashMap<>();
        target.put( set.getId(), features );
      }
      for ( Feature feature : set.getFeature() )
      {
        features.put( feature.getId(), feature );
      }
    }
  }

  private Map<String, Feature> getFeatureSet( String featureSetId )
  {
    init();
    Map<String, Feature> features = featureSets.get( featureSetId );
    if ( features == null )
    {
      throw new LicenseException( "Unknown feature set: " + featureSetId );
    }
    return features;
  }

  private Feature getFeature( String featureSetId, String featureId )
  {
    Feature feature = getFeatureSet( featureSetId ).get( featureId );
    if ( feature == null )
    {
      throw new LicenseException( "Unknown feature: " + featureId + " in feature set: " + featureSetId );
    }
    return feature;
  }

  /**
   * Types the value by the feature's type.
   */
  private static Object toValue( Feature feature )
  {
    String value = feature.getValue();
    if ( feature.getType() == FeatureType.BOOLEAN )
    {
      return Boolean.valueOf( value );
    }
    if ( feature.getType() == FeatureType.INTEGER )
    {
      return UNLIMITED.equals( value ) ? Integer.MAX_VALUE : Integer.valueOf( value );
    }
    if ( feature.getType() == FeatureType.DATE )
    {
      // xs:date and xs:dateTime both parse
      return DatatypeConverter.parseDateTime( value );
    }
    return value;
  }
}
