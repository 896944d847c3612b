package com.selnotec.core.security;

import com.selnotec.domain.model.security.UserSession;

/**
 * Sessions of authenticated users, keyed by their token (the HTTP session id).
 */
public interface IUserSessionService
{
  /**
   * Stores a new session, replacing any session with the same token.
   *
   * @return the id of the new session
   */
  Long addUserSession ( UserSession userSession );

  /**
   * @return the session with the token, or null if none
   */
  UserSession getUserSessionByToken ( String token );

  void deleteUserSession ( Long id );

  /**
   * Sets the last access time of the session with the token to now.
   *
   * @return false if there is no session with the token
   */
  boolean touchUserSession ( String token );
}
