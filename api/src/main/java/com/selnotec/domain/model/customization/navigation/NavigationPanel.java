package com.selnotec.domain.model.customization.navigation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The navigation panel of the GUI: its tabs in display order.
 */
@XmlRootElement( name = "navigationPanel" )
public class NavigationPanel
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private List<Tab> tab = new ArrayList<>();

  /**
   * @return the tabs ({@link CustomTab} or {@link XTypeTab} elements), never null
   */
  @XmlElementRef
  public List<Tab> getTab ()
  {
    return tab;
  }
}
