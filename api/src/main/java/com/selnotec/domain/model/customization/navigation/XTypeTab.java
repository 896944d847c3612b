package com.selnotec.domain.model.customization.navigation;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tab showing a built-in panel of the client, named by its ExtJS xtype.
 */
@XmlRootElement( name = XTypeTab.TYPE )
public class XTypeTab
  extends Tab
{
  private static final long serialVersionUID = 1L;

  static final String TYPE = "xtypeTab";

  private String xtype;

  @Override
  public String getType ()
  {
    return TYPE;
  }

  @XmlAttribute( required = true )
  public String getXtype ()
  {
    return xtype;
  }

  public void setXtype ( String xtype )
  {
    this.xtype = xtype;
  }
}
