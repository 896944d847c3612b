/*
 * Holds the URL that a custom link node points to. JAXB writes it as a required url attribute
 * because of the getter's annotation.
 */
package com.selnotec.domain.model.customization.navigation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The target of a {@link CustomLinkNode}.
 */
public class Link
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String url;

  @XmlAttribute( required = true )
  public String getUrl ()
  {
    return url;
  }

  public void setUrl ( String url )
  {
    this.url = url;
  }
}
