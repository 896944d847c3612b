package com.selnotec.core.security;

import com.selnotec.domain.model.security.LoginOperationRequest;
import com.selnotec.domain.model.security.LoginOperationResult;
import com.selnotec.domain.model.security.LogoutOperationResult;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.model.security.UserProfile;
import com.selnotec.domain.security.UserNotAuthenticatedException;
import com.selnotec.domain.security.UserNotAuthorizedException;
import net.sourceforge.stripes.action.ActionBean;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Authentication, user sessions and permission checks. The session token is the HTTP session id.
 */
public interface ISecurityService
{
  /**
   * Checks the credentials and opens a user session; failures are reported in the result.
   */
  LoginOperationResult login ( LoginOperationRequest request );

  /**
   * Ends the user session with the token.
   */
  LogoutOperationResult logout ( String token );

  boolean isUserAuthenticated ( String token );

  /**
   * @return the profile of the user of the session, or null if there is no session
   */
  UserProfile getAuthenticatedUserProfile ( String token );

  /**
   * @param all permissions the user must all have
   * @param any permissions of which the user must have one, unless empty
   */
  void checkAuthenticatedUserPermissions ( String token, Set<Permission> all, Set<Permission> any )
    throws UserNotAuthenticatedException, UserNotAuthorizedException;

  /**
   * Checks the RequiresAuthentication and RequiresAnyPermissions annotations of an action handler.
   */
  void checkMethodAccess ( Method handler, Class<? extends ActionBean> beanClass, String token );

  /**
   * Changes the password of the user of the session; fails when the old password is wrong.
   */
  void changePassword ( String token, String oldPassword, String newPassword );

  /**
   * @return the profile of the (not deleted) user with the e-mail address, or null
   */
  UserProfile getUserProfileByEmail ( String email );

  /**
   * @return the profile of the (not deleted) user with the username, or null
   */
  UserProfile getUserProfileByUsername ( String username );

  /**
   * Creates a password reset token for the user and e-mails it to the user.
   *
   * @param linkUrl a link named in the e-mail, may be null
   */
  void resetPasswordInit ( String username, String linkUrl );

  /**
   * Sets the new password of a user with a password reset pending.
   *
   * @param resetToken the token e-mailed to the user by {@link #resetPasswordInit}
   */
  void resetPasswordFinish ( String username, String resetToken, String newPassword );

  /**
   * @return "principal|timestamp" AES-encrypted with a key made at start, Base64 URL-safe
   */
  String createEncryptedSecurityToken ( String principalName );
}
