package com.selnotec.core.security;

import com.selnotec.domain.model.security.EffectiveUserPermission;
import com.selnotec.domain.model.security.User;
import com.selnotec.domain.model.security.UserAccountLockReason;
import com.selnotec.domain.model.security.UserAccountStatus;
import com.selnotec.domain.model.security.UserStub;

import java.util.List;
import java.util.Set;

/**
 * User accounts with their permissions and group memberships.
 */
public interface IUserService
{
  /**
   * @return a new active user without permissions and groups
   */
  User getUserDefaults ();

  /**
   * Stores a user with its password hashed, its permissions and group memberships.
   *
   * @return the new id
   */
  Long addUser ( User user );

  /**
   * @return the user with its permissions and groups, or null
   */
  User getUserById ( Long id );

  /**
   * @return the user with its permissions and groups, or null
   */
  User getUserByUsername ( String username );

  /**
   * Updates the user and its permissions; the password is kept when it is null or the placeholder.
   *
   * @param updateGroups true to replace the group memberships with the user's too
   */
  void updateUser ( User user, boolean updateGroups );

  /**
   * Marks the user deleted and ends its sessions.
   *
   * @param deleteGroups true to remove its group memberships too
   */
  void deleteUser ( Long id, boolean deleteGroups );

  /**
   * @return true if the user is authenticated elsewhere (has an external user id)
   */
  boolean isExternalUser ( User user );

  /**
   * @return a text that stands for the stored password and that updates recognise
   */
  String createPasswordPlaceholder ( String storedPassword );

  /**
   * @return the user's own permissions and its groups'
   */
  List<EffectiveUserPermission> getEffectivePermissions ( Long id );

  /**
   * @param filterQuery Lucene query over the stub properties, may be blank
   */
  List<UserStub> getUserStubs ( Set<UserAccountStatus> statuses, String filterQuery );

  void lockUser ( Long id, UserAccountLockReason reason );

  /**
   * Activates the user and clears its failed logins.
   */
  void unlockUser ( Long id );

  /**
   * Updates what users may change themselves: full name, e-mail and password.
   */
  void updateUserProfile ( User user );
}
