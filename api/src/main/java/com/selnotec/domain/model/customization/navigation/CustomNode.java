package com.selnotec.domain.model.customization.navigation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A node of the tree of a {@link CustomTab}.
 */
@XmlSeeAlso( { CustomFolderNode.class, CustomLinkNode.class } )
public abstract class CustomNode
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String text;
  private String iconCls;

  /**
   * @return the kind of the node for the client, the name of its XML element
   */
  public abstract String getType ();

  @XmlAttribute
  public String getText ()
  {
    return text;
  }

  public void setText ( String text )
  {
    this.text = text;
  }

  @XmlAttribute
  public String getIconCls ()
  {
    return iconCls;
  }

  public void setIconCls ( String iconCls )
  {
    this.iconCls = iconCls;
  }
}
