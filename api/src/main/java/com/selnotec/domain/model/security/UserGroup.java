package com.selnotec.domain.model.security;

import java.io.Serializable;

/**
 * Membership of a user in a group; in a group it names the user, in a user the group.
 */
public class UserGroup
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private User user;
  private Group group;

  public User getUser ()
  {
    return user;
  }

  public void setUser ( User user )
  {
    this.user = user;
  }

  public Group getGroup ()
  {
    return group;
  }

  public void setGroup ( Group group )
  {
    this.group = group;
  }
}
