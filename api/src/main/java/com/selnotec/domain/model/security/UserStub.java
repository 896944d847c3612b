/*
 * Holds the short form of a user for lists: its id, username, full name, email, account status,
 * system flag and last login time. It leaves out the password, external id, lock reason, failed
 * login count, creation time, and the permission and group lists of the full user.
 */
package com.selnotec.domain.model.security;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import java.util.Calendar;

/**
 * A user in lists.
 */
public class UserStub
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String username;
  private String fullName;
  private String email;
  private UserAccountStatus status;
  private boolean system;
  private Calendar lastLoginAt;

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

  public UserAccountStatus getStatus ()
  {
    return status;
  }

  public void setStatus ( UserAccountStatus status )
  {
    this.status = status;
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

  public Calendar getLastLoginAt ()
  {
    return lastLoginAt;
  }

  public void setLastLoginAt ( Calendar lastLoginAt )
  {
    this.lastLoginAt = lastLoginAt;
  }
}
