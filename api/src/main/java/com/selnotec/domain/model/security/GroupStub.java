/*
 * Holds the short form of a group for lists: the id, name, description and system flag of the full
 * group, with a member count in place of its permission and membership lists. Every field is set
 * through a setter, and the count is a plain int, so it reads 0 until set.
 */
package com.selnotec.domain.model.security;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * A group in lists.
 */
public class GroupStub
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private String description;
  private boolean system;
  private int memberCount;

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

  public String getDescription ()
  {
    return description;
  }

  public void setDescription ( String description )
  {
    this.description = description;
  }

  @XmlElement
  public boolean isSystem ()
  {
    return system;
  }

  public void setSystem ( boolean system )
  {
    this.system = system;
  }

  public int getMemberCount ()
  {
    return memberCount;
  }

  public void setMemberCount ( int memberCount )
  {
    this.memberCount = memberCount;
  }
}
