package com.selnotec.domain.model.customization.navigation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tab with a tree of custom folders and links.
 */
@XmlRootElement( name = CustomTab.TYPE )
public class CustomTab
  extends Tab
{
  private static final long serialVersionUID = 1L;

  static final String TYPE = "customTab";

  private List<CustomNode> node = new ArrayList<>();

  @Override
  public String getType ()
  {
    return TYPE;
  }

  /**
   * @return the top-level nodes ({@link CustomFolderNode} or {@link CustomLinkNode} elements), never null
   */
  @XmlElementRef
  public List<CustomNode> getNode ()
  {
    return node;
  }
}
