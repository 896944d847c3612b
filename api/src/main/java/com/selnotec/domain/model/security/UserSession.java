/*
 * Holds one session of an authenticated user: its own id, its token, the id of its user, its
 * origin, the hosts involved, and its creation and last access times. It refers to the user by id
 * only, not by a User object. The origin and the three host fields have the same names as the
 * fields of a login request.
 */
package com.selnotec.domain.model.security;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A session of an authenticated user, keyed by its token (the HTTP session id).
 */
public class UserSession
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String token;
  private Long userId;
  private UserSessionOrigin origin;
  private String localHost;
  private String httpServerHost;
  private String httpClientHost;
  private Calendar createdAt;
  /**
   * Null until set; nothing in this class updates it on access, so whatever tracks activity has to
   * set it.
   */
  private Calendar lastAccessAt;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  public String getToken ()
  {
    return token;
  }

  public void setToken ( String token )
  {
    this.token = token;
  }

  public Long getUserId ()
  {
    return userId;
  }

  public void setUserId ( Long userId )
  {
    this.userId = userId;
  }

  public UserSessionOrigin getOrigin ()
  {
    return origin;
  }

  public void setOrigin ( UserSessionOrigin origin )
  {
    this.origin = origin;
  }

  public String getLocalHost ()
  {
    return localHost;
  }

  public void setLocalHost ( String localHost )
  {
    this.localHost = localHost;
  }

  public String getHttpServerHost ()
  {
    return httpServerHost;
  }

  public void setHttpServerHost ( String httpServerHost )
  {
    this.httpServerHost = httpServerHost;
  }

  public String getHttpClientHost ()
  {
    return httpClientHost;
  }

  public void setHttpClientHost ( String httpClientHost )
  {
    this.httpClientHost = httpClientHost;
  }

  public Calendar getCreatedAt ()
  {
    return createdAt;
  }

  public void setCreatedAt ( Calendar createdAt )
  {
    this.createdAt = createdAt;
  }

  public Calendar getLastAccessAt ()
  {
    return lastAccessAt;
  }

  public void setLastAccessAt ( Calendar lastAccessAt )
  {
    this.lastAccessAt = lastAccessAt;
  }
}
