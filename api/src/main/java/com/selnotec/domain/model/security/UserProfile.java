/*
 * Holds the profile of an authenticated user: its id, external id, username, full name, email and
 * permissions. Unlike the full user it carries no password, status or group memberships. The
 * permission list starts empty, has no setter and is filled through the live list its getter
 * returns.
 */
package com.selnotec.domain.model.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The profile of an authenticated user.
 */
public class UserProfile
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Holds the value that User and UserStub keep in a field named id.
   */
  private Long userId;
  private String externalUserId;
  private String username;
  private String fullName;
  private String email;
  private List<Permission> permission = new ArrayList<>();

  public Long getUserId ()
  {
    return userId;
  }

  public void setUserId ( Long userId )
  {
    this.userId = userId;
  }

  public String getExternalUserId ()
  {
    return externalUserId;
  }

  public void setExternalUserId ( String externalUserId )
  {
    this.externalUserId = externalUserId;
  }

  public String getUsername ()
  {
    return username;
  }

  public void setUsername ( String username )
  {
    this.username = username;
  }

  public String getFullName ()
  {
    return fullName;
  }

  public void setFullName ( String fullName )
  {
    this.fullName = fullName;
  }

  public String getEmail ()
  {
    return email;
  }

  public void setEmail ( String email )
  {
    this.email = email;
  }

  public List<Permission> getPermission ()
  {
    return permission;
  }
}
