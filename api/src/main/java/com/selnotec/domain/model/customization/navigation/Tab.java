package com.selnotec.domain.model.customization.navigation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A tab of the navigation panel.
 */
@XmlSeeAlso( { CustomTab.class, XTypeTab.class } )
public abstract class Tab
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String title;
  private String iconCls;

  /**
   * @return the kind of the tab for the client, the name of its XML element
   */
  public abstract String getType ();

  @XmlAttribute
  public String getTitle ()
  {
    return title;
  }

  public void setTitle ( String title )
  {
    this.title = title;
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
