/*
 * Holds a user account as a serializable bean: identity and contact fields, the account status
 * with the reason for a lock, a system flag, a count of failed logins, and the creation and last
 * login times. Its permissions and group memberships are two lists that start empty, have no
 * setters and are filled through the live lists their getters return. The status, lock reason and
 * failed login count are separate fields, and nothing in this class keeps them consistent with
 * each other.
 */
package com.selnotec.domain.model.security;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A user account.
 */
public class User
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String username;
  private String password;
  private String fullName;
  private String email;
  private String externalUserId;
  private UserAccountStatus status;
  /**
   * Kept apart from the status, so setting one leaves the other as it was; it is null until set.
   */
  private UserAccountLockReason lockReason;
  private boolean system;
  /**
   * A plain int, so it reads 0 until set.
   */
  private int failedLoginCount;
  private Calendar createdAt;
  /**
   * Null until set.
   */
  private Calendar lastLoginAt;
  private List<Permission> permission = new ArrayList<>();
  /**
   * Each membership can also name the user through its user field, so a user and its groups can
   * refer back to each other through these objects.
   */
  private List<UserGroup> userGroup = new ArrayList<>();

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  public String getUsername ()
  {
    return username;
  }

  public void setUsername ( String username )
  {
    this.username = username;
  }

  public String getPassword ()
  {
    return password;
  }

  public void setPassword ( String password )
  {
    this.password = password;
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

  public String getExternalUserId ()
  {
    return externalUserId;
  }

  public void setExternalUserId ( String externalUserId )
  {
    this.externalUserId = externalUserId;
  }

  public UserAccountStatus getStatus ()
  {
    return status;
  }

  public void setStatus ( UserAccountStatus status )
  {
    this.status = status;
  }

  public UserAccountLockReason getLockReason ()
  {
    return lockReason;
  }

  public void setLockReason ( UserAccountLockReason lockReason )
  {
    this.lockReason = lockReason;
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

  public int getFailedLoginCount ()
  {
    return failedLoginCount;
  }

  public void setFailedLoginCount ( int failedLoginCount )
  {
    this.failedLoginCount = failedLoginCount;
  }

  public Calendar getCreatedAt ()
  {
    return createdAt;
  }

  public void setCreatedAt ( Calendar createdAt )
  {
    this.createdAt = createdAt;
  }

  public Calendar getLastLoginAt ()
  {
    return lastLoginAt;
  }

  public void setLastLoginAt ( Calendar lastLoginAt )
  {
    this.lastLoginAt = lastLoginAt;
  }

  public List<Permission> getPermission ()
  {
    return permission;
  }

  public List<UserGroup> getUserGroup ()
  {
    return userGroup;
  }
}
