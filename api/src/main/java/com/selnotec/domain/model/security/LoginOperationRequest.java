/*
 * Carries the data of one login attempt: the credentials, the session token and origin, and the
 * hosts and HTTP session the attempt comes from. Each field has a plain getter and setter and also
 * a with-method that sets the field and returns this same object, so a request can be built in one
 * chained expression, e.g. new LoginOperationRequest().withUsername(u).withPassword(p). The
 * with-methods change this object rather than copy it, so every holder of a shared request sees
 * the change.
 */
package com.selnotec.domain.model.security;

import java.io.Serializable;

/**
 * A login attempt.
 */
public class LoginOperationRequest
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Every field is null until set, and nothing here checks that any of them is present.
   */
  private String sessionToken;
  private UserSessionOrigin sessionOrigin;
  private String username;
  private String password;
  private String localHost;
  private String httpSessionId;
  private String httpServerHost;
  private String httpClientHost;

  public String getSessionToken ()
  {
    return sessionToken;
  }

  public void setSessionToken ( String sessionToken )
  {
    this.sessionToken = sessionToken;
  }

  /**
   * Sets the token and returns the same request rather than a copy, as each other with-method in
   * this class does.
   */
  public LoginOperationRequest withSessionToken ( String sessionToken )
  {
    this.sessionToken = sessionToken;
    return this;
  }

  public UserSessionOrigin getSessionOrigin ()
  {
    return sessionOrigin;
  }

  public void setSessionOrigin ( UserSessionOrigin sessionOrigin )
  {
    this.sessionOrigin = sessionOrigin;
  }

  public LoginOperationRequest withSessionOrigin ( UserSessionOrigin sessionOrigin )
  {
    this.sessionOrigin = sessionOrigin;
    return this;
  }

  public String getUsername ()
  {
    return username;
  }

  public void setUsername ( String username )
  {
    this.username = username;
  }

  public LoginOperationRequest withUsername ( String username )
  {
    this.username = username;
    return this;
  }

  public String getPassword ()
  {
    return password;
  }

  public void setPassword ( String password )
  {
    this.password = password;
  }

  public LoginOperationRequest withPassword ( String password )
  {
    this.password = password;
    return this;
  }

  public String getLocalHost ()
  {
    return localHost;
  }

  public void setLocalHost ( String localHost )
  {
    this.localHost = localHost;
  }

  public LoginOperationRequest withLocalHost ( String localHost )
  {
    this.localHost = localHost;
    return this;
  }

  public String getHttpSessionId ()
  {
    return httpSessionId;
  }

  public void setHttpSessionId ( String httpSessionId )
  {
    this.httpSessionId = httpSessionId;
  }

  public LoginOperationRequest withHttpSessionId ( String httpSessionId )
  {
    this.httpSessionId = httpSessionId;
    return this;
  }

  public String getHttpServerHost ()
  {
    return httpServerHost;
  }

  public void setHttpServerHost ( String httpServerHost )
  {
    this.httpServerHost = httpServerHost;
  }

  public LoginOperationRequest withHttpServerHost ( String httpServerHost )
  {
    this.httpServerHost = httpServerHost;
    return this;
  }

  public String getHttpClientHost ()
  {
    return httpClientHost;
  }

  public void setHttpClientHost ( String httpClientHost )
  {
    this.httpClientHost = httpClientHost;
  }

  public LoginOperationRequest withHttpClientHost ( String httpClientHost )
  {
    this.httpClientHost = httpClientHost;
    return this;
  }
}
