package com.selnotec.license.v1_0.domain;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the licence domain; a JAXB context built from this class knows all its types.
 */
@XmlRegistry
public class ObjectFactory
{
  /**
   * @return a new {@link License}.
   */
  public License createLicense()
  {
    return new License();
  }

  /**
   * @return a new {@link Party}.
   */
  public Party createParty()
  {
    return new Party();
  }

  /**
   * @return a new {@link Products}.
   */
  public Products createProducts()
  {
    return new Products();
  }

  /**
   * @return a new {@link Product}.
   */
  public Product createProduct()
  {
    return new Product();
  }

  /**
   * @return a new {@link FeatureSet}.
   */
  public FeatureSet createFeatureSet()
  {
    return new FeatureSet();
  }

  /**
   * @return a new {@link Feature}.
   */
  public Feature createFeature()
  {
    return new Feature();
  }
}
