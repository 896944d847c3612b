package com.selnotec.domain.model.security;

import java.io.Serializable;

/**
 * A permission of a user, granted to the user itself or through a group.
 */
public class EffectiveUserPermission
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Permission permission;
  private String grantedBy;

  public Permission getPermission ()
  {
    return permission;
  }

  public void setPermission ( Permission permission )
  {
    this.permission = permission;
  }

  public String getGrantedBy ()
  {
    return grantedBy;
  }

  public void setGrantedBy ( String grantedBy )
  {
    this.grantedBy = grantedBy;
  }
}
