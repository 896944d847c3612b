package com.selnotec.domain.security;

import com.selnotec.domain.model.security.Permission;

import java.util.Set;

/**
 * Thrown when the authenticated user lacks the permissions an operation requires.
 */
public class UserNotAuthorizedException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  private final Set<Permission> requiredPermissions;

  public UserNotAuthorizedException ( String message, Set<Permission> requiredPermissions )
  {
    super ( message );
    this.requiredPermissions = requiredPermissions;
  }

  /**
   * @return the permissions of which the user lacks some
   */
  public Set<Permission> getRequiredPermissions ()
  {
    return requiredPermissions;
  }
}
