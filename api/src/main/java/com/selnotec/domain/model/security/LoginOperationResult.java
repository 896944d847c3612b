/*
 * Reports the outcome of a login attempt as one of three result codes, a message and the profile
 * of the user. Nothing here ties the fields together, and each of them is null until set.
 */
package com.selnotec.domain.model.security;

import java.io.Serializable;

/**
 * The outcome of a login attempt.
 */
public class LoginOperationResult
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Referred to by its qualified name because the enum is nested in this class.
   */
  private LoginOperationResult.Result result;
  private String message;
  private UserProfile userProfile;

  public LoginOperationResult.Result getResult ()
  {
    return result;
  }

  public void setResult ( LoginOperationResult.Result result )
  {
    this.result = result;
  }

  public String getMessage ()
  {
    return message;
  }

  public void setMessage ( String message )
  {
    this.message = message;
  }

  public UserProfile getUserProfile ()
  {
    return userProfile;
  }

  public void setUserProfile ( UserProfile userProfile )
  {
    this.userProfile = userProfile;
  }

  /**
   * Outcomes of a login attempt.
   */
  public enum Result
  {
    SUCCESS, INVALID_CREDENTIALS, ACCOUNT_LOCKED
  }
}
