package com.selnotec.license.v1_0.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A licensed product: {@code <product id="..." edition="..."><featureSet .../>...</product>}. Its feature sets add to,
 * or override, those of its edition.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class Product
{
  @XmlAttribute( required = true )
  protected String id;

  @XmlAttribute
  protected String edition;

  protected List<FeatureSet> featureSet;

  /**
   * @return the product ID.
   */
  public String getId()
  {
    return id;
  }

  /**
   * @param id the product ID.
   */
  public void setId( String id )
  {
    this.id = id;
  }

  /**
   * @return the edition value, e.g. "Enterprise".
   */
  public String getEdition()
  {
    return edition;
  }

  /**
   * @param edition the edition value.
   */
  public void setEdition( String edition )
  {
    this.edition = edition;
  }

  /**
   * @return the live list of the key's own feature sets, never null.
   */
  public List<FeatureSet> getFeatureSet()
  {
    if ( featureSet == null )
    {
      featureSet = new ArrayList<>();
    }
    return featureSet;
  }
}
