package com.selnotec.domain.model.message.channel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the message channel profile tree with its child folders and profiles (filled where a
 * tree is loaded).
 */
public class MessageChannelProfileFolder
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private final List<MessageChannelProfileFolder> childrenFolder = new ArrayList<> ();
  private final List<MessageChannelProfile> profile = new ArrayList<> ();

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public List<MessageChannelProfileFolder> getChildrenFolder ()
  {
    return childrenFolder;
  }

  public List<MessageChannelProfile> getProfile ()
  {
    return profile;
  }
}
