package com.selnotec.license.v1_0.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A named group of features: {@code <featureSet id="..."><feature .../>...</featureSet>}.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class FeatureSet
{
  @XmlAttribute( required = true )
  protected String id;

  protected List<Feature> feature;

  /**
   * @return the feature set ID.
   */
  public String getId()
  {
    return id;
  }

  /**
   * @return the live list of features, never null.
   */
  public List<Feature> getFeature()
  {
    if ( feature == null )
    {
      feature = new ArrayList<>();
    }
    return feature;
  }

  /**
   * Sets the feature set ID.
   *
   * @param id the feature set ID.
   * @return this feature set.
   */
  public FeatureSet withId( String id )
  {
    this.id = id;
    return this;
  }

  /**
   * Appends features.
   *
   * @param features the features to append.
   * @return this feature set.
   */
  public FeatureSet withFeature( Feature... features )
  {
    getFeature().addAll( Arrays.asList( features ) );
    return this;
  }
}
