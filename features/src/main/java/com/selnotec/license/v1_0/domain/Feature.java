package com.selnotec.license.v1_0.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One feature of a feature set: {@code <feature id="..." type="BOOLEAN">true</feature>}.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class Feature
{
  @XmlAttribute( required = true )
  protected String id;

  @XmlAttribute( required = true )
  protected FeatureType type;

  @XmlValue
  protected String value;

  /**
   * @return the feature ID.
   */
  public String getId()
  {
    return id;
  }

  /**
   * @return the type of the value.
   */
  public FeatureType getType()
  {
    return type;
  }

  /**
   * @return the value as written, whatever its type.
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Sets the feature ID.
   *
   * @param id the feature ID.
   * @return this feature.
   */
  public Feature withId( String id )
  {
    this.id = id;
    return this;
  }

  /**
   * Sets the value type.
   *
   * @param type the value type.
   * @return this feature.
   */
  public Feature withType( FeatureType type )
  {
    this.type = type;
    return this;
  }

  /**
   * Sets the value.
   *
   * @param value the value as text.
   * @return this feature.
   */
  public Feature withValue( String value )
  {
    this.value = value;
    return this;
  }
}
