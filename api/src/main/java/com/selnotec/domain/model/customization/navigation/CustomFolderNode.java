package com.selnotec.domain.model.customization.navigation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A folder of custom nodes.
 */
@XmlRootElement( name = CustomFolderNode.TYPE )
public class CustomFolderNode
  extends CustomNode
{
  private static final long serialVersionUID = 1L;

  static final String TYPE = "folderNode";

  private List<CustomNode> node = new ArrayList<>();

  @Override
  public String getType ()
  {
    return TYPE;
  }

  /**
   * @return the child nodes ({@link CustomFolderNode} or {@link CustomLinkNode} elements), never null
   */
  @XmlElementRef
  public List<CustomNode> getNode ()
  {
    return node;
  }
}
