package com.selnotec.license.v1_0;

import com.selnotec.license.v1_0.domain.FeatureType;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

/**
 * The licensed product and its features: the edition's feature sets merged with those of the licence key. Feature
 * values are typed by their {@link FeatureType}: Boolean, Integer ({@link Integer#MAX_VALUE} for "unlimited"),
 * Calendar or String. Unknown feature sets and features throw {@link LicenseException}.
 */
public interface ILicensedProductFeatures
{
  /**
   * @return the product name.
   */
  String getProductName();

  /**
   * @return the licensed edition as written in the key, e.g. "Enterprise".
   */
  String getProductEdition();

  /**
   * @return the product version.
   */
  ProductVersion getProductVersion();

  /**
   * @return the IDs of all feature sets, edition sets first.
   */
  Set<String> getFeatureSetIds();

  /**
   * Returns the typed values of a feature set.
   *
   * @param featureSetId the feature set ID.
   * @return feature ID to typed value.
   */
  Map<String, Object> getFeatures( String featureSetId );

  /**
   * Returns the type of a feature.
   *
   * @param featureSetId the feature set ID.
   * @param featureId the feature ID.
   * @return the feature type.
   */
  FeatureType getFeatureType( String featureSetId, String featureId );

  /**
   * Returns the value of a DATE feature.
   *
   * @param featureSetId the feature set ID.
   * @param featureId the feature ID.
   * @return the value.
   */
  Calendar getFeatureValueDate( String featureSetId, String featureId );

  /**
   * Returns the value of a BOOLEAN feature.
   *
   * @param featureSetId the feature set ID.
   * @param featureId the feature ID.
   * @return the value.
   */
  boolean getFeatureValueBoolean( String featureSetId, String featureId );

  /**
   * Tells whether a BOOLEAN feature is on; a feature the licence and the edition do not have is off.
   *
   * @param featureSetId the feature set ID.
   * @param featureId the feature ID.
   * @return whether the feature is on.
   */
  default boolean isFeatureEnabled( String featureSetId, String featureId )
  {
    try
    {
      return getFeatureValueBoolean( featureSetId, featureId );
    }
    catch ( LicenseException e )
    {
      return false;
    }
  }
}
