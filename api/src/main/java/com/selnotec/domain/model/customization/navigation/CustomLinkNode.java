package com.selnotec.domain.model.customization.navigation;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A custom link: a node that opens a URL.
 */
@XmlRootElement( name = CustomLinkNode.TYPE )
public class CustomLinkNode
  extends CustomNode
{
  private static final long serialVersionUID = 1L;

  static final String TYPE = "linkNode";

  private String id;
  private Link link;

  @Override
  public String getType ()
  {
    return TYPE;
  }

  /**
   * @return the ID of the link, unique in the navigation panel
   */
  @XmlAttribute( required = true )
  public String getId ()
  {
    return id;
  }

  public void setId ( String id )
  {
    this.id = id;
  }

  @XmlElement( required = true )
  public Link getLink ()
  {
    return link;
  }

  public void setLink ( Link link )
  {
    this.link = link;
  }
}
