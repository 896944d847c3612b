package com.selnotec.license.v1_0.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The products of a licence: {@code <products><product .../>...</products>}.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class Products
{
  protected List<Product> product;

  /**
   * @return the live list of products, never null.
   */
  public List<Product> getProduct()
  {
    if ( product == null )
    {
      product = new ArrayList<>();
    }
    return product;
  }
}
