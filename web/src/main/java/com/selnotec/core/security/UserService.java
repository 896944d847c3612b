/*
 * Stores application users in JDBC tables: the users row, its direct permissions and its group
 * memberships, plus the salted hashing used whenever a password is written. addUser, updateUser,
 * deleteUser, lockUser and unlockUser each end by logging and adding an audit entry, which looks
 * the username up again by id; updateUserProfile only logs. Single users are read through
 * USER_MAPPER and then filled with permissions and groups by loadUser, while lists use
 * STUB_MAPPER. Shared table helpers come from SecurityJdbcSupport, and both setters must have been
 * called before any other method.
 */
package com.selnotec.core.security;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.audit.IAuditTrailService;
import com.selnotec.domain.model.audit.AuditTrailEntryCategory;
import com.selnotec.domain.model.security.EffectiveUserPermission;
import com.selnotec.domain.model.security.Group;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.model.security.User;
import com.selnotec.domain.model.security.UserAccountLockReason;
import com.selnotec.domain.model.security.UserAccountStatus;
import com.selnotec.domain.model.security.UserGroup;
import com.selnotec.domain.model.security.UserStub;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link IUserService} over the users, user_permissions and user_groups tables. Passwords are stored as
 * "sha256:&lt;salt hex&gt;:&lt;hash hex&gt;", the hash being SHA-256 of the salt bytes followed by the UTF-8
 * password. Deleted users stay in the table with status DELETED.
 */
public class UserService
  implements IUserService
{
  /**
   * Stands for the stored password in a user sent to the client; updates keep the stored password.
   */
  public static final String PASSWORD_PLACEHOLDER = "{unchanged-password}";

  private static final Logger log = LoggerFactory.getLogger ( UserService.class );

  private static final String HASH_PREFIX = "sha256:";

  private static final SecureRandom RANDOM = new SecureRandom ();

  /**
   * Ends with a space so getUserStubs can append its WHERE clause directly; it selects just the
   * columns STUB_MAPPER reads.
   */
  static final String STUB_SQL = "SELECT u.id, u.username, u.full_name, u.email, u.status, u.is_system, " +
    "u.last_login_at FROM users u ";

  /**
   * The status column must hold the name of a UserAccountStatus constant, since valueOf throws
   * IllegalArgumentException on any other text.
   */
  static final RowMapper<UserStub> STUB_MAPPER = new RowMapper<UserStub> ()
  {
    @Override
    public UserStub mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      UserStub stub = new UserStub ();
      stub.setId ( rs.getLong ( "id" ) );
      stub.setUsername ( rs.getString ( "username" ) );
      stub.setFullName ( rs.getString ( "full_name" ) );
      stub.setEmail ( rs.getString ( "email" ) );
      stub.setStatus ( UserAccountStatus.valueOf ( rs.getString ( "status" ) ) );
      stub.setSystem ( rs.getBoolean ( "is_system" ) );
      stub.setLastLoginAt ( SecurityJdbcSupport.toCalendar ( rs.getTimestamp ( "last_login_at" ) ) );
      return stub;
    }
  };

  /**
   * Maps a full users row, password hash included; loadUser adds permissions and groups
   * afterwards.
   */
  private static final RowMapper<User> USER_MAPPER = new RowMapper<User> ()
  {
    @Override
    public User mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      User user = new User ();
      user.setId ( rs.getLong ( "id" ) );
      user.setUsername ( rs.getString ( "username" ) );
      user.setPassword ( rs.getString ( "password" ) );
      user.setFullName ( rs.getString ( "full_name" ) );
      user.setEmail ( rs.getString ( "email" ) );
      user.setExternalUserId ( rs.getString ( "external_user_id" ) );
      user.setStatus ( UserAccountStatus.valueOf ( rs.getString ( "status" ) ) );
      String lockReason = rs.getString ( "lock_reason" );
      // lock_reason is nullable and valueOf would throw on null, so a missing reason maps to null.
      user.setLockReason ( lockReason == null ? null : UserAccountLockReason.valueOf ( lockReason ) );
      user.setSystem ( rs.getBoolean ( "is_system" ) );
      user.setFailedLoginCount ( rs.getInt ( "failed_login_count" ) );
      user.setCreatedAt ( SecurityJdbcSupport.toCalendar ( rs.getTimestamp ( "created_at" ) ) );
      user.setLastLoginAt ( SecurityJdbcSupport.toCalendar ( rs.getTimestamp ( "last_login_at" ) ) );
      return user;
    }
  };

  private JdbcTemplate jdbcTemplate;

  private IAuditTrailService auditTrailService;

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setAuditTrailService ( IAuditTrailService auditTrailService )
  {
    this.auditTrailService = auditTrailService;
  }

  /**
   * Records an operation on a user in the audit trail.
   */
  private void audit ( String operation, Long id, String details )
  {
    // The username is read from the table rather than taken from the caller; with no row it is
    // passed as null. Deleted users keep their row, so a DELETE entry still carries the name.
    List<String> usernames = jdbcTemplate.queryForList ( "SELECT username FROM users WHERE id = ?", String.class, id );
    auditTrailService.addEntry ( AuditTrailEntryCategory.USER, operation, String.valueOf ( id ),
      usernames.isEmpty () ? null : usernames.get ( 0 ), details );
  }

  /**
   * @return the password hashed with a random 16-byte salt, or null for a null password
   */
  public static String hashPassword ( String password )
  {
    if ( password == null )
    {
      return null;
    }
    // A fresh salt per call means hashing the same password twice gives two different strings, so
    // only matchesPassword can compare them.
    byte[] salt = new byte[16];
    RANDOM.nextBytes ( salt );
    return hashPassword ( password, salt );
  }

  /**
   * @return "sha256:&lt;salt hex&gt;:&lt;hash hex&gt;"
   */
  public static String hashPassword ( String password, byte[] salt )
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance ( "SHA-256" );
      // Salt bytes enter the digest before the password bytes; matchesPassword depends on the same
      // order.
      digest.update ( salt );
      byte[] hash = digest.digest ( password.getBytes ( StandardCharsets.UTF_8 ) );
      // Example: 16 salt bytes give 32 hex digits and the 32-byte digest gives 64, so a stored
      // value is 7 + 32 + 1 + 64 = 104 characters.
      return HASH_PREFIX + toHex ( salt ) + ":" + toHex ( hash );
    }
    catch ( NoSuchAlgorithmException e )
    {
      // Java platforms are required to provide SHA-256, so this path is not expected; it is
      // rethrown unchecked.
      throw new IllegalStateException ( e );
    }
  }

  /**
   * @return true if the password matches the stored hash
   */
  public static boolean matchesPassword ( String storedPassword, String password )
  {
    // A stored value without the sha256: prefix never matches, whatever the password.
    if ( storedPassword == null || password == null || !storedPassword.startsWith ( HASH_PREFIX ) )
    {
      return false;
    }
    // Hex digits contain no colon, so the last colon is the one before the hash and the text up to
    // it is the salt.
    String saltHex = storedPassword.substring ( HASH_PREFIX.length (), storedPassword.lastIndexOf ( ':' ) );
    // Two hex digits per byte: 32 digits give a 16-byte salt, as hashPassword wrote.
    byte[] salt = new byte[saltHex.length () / 2];
    for ( int i = 0; i < salt.length; i++ )
    {
      // Each pair is parsed base 16 and narrowed to a byte, so "ff" gives 255 and then -1, the
      // byte toHex started from.
      salt[i] = (byte) Integer.parseInt ( saltHex.substring ( 2 * i, 2 * i + 2 ), 16 );
    }
    // The whole stored string is rebuilt from the given password and the stored salt and compared
    // byte for byte with MessageDigest.isEqual.
    return MessageDigest.isEqual ( storedPassword.getBytes ( StandardCharsets.UTF_8 ),
      hashPassword ( password, salt ).getBytes ( StandardCharsets.UTF_8 ) );
  }

  private static String toHex ( byte[] bytes )
  {
    StringBuilder sb = new StringBuilder ();
    for ( byte b : bytes )
    {
      // Masking with 0xff maps a negative byte into 0..255 before formatting, so -1 prints as
      // "ff"; %02x pads, so 10 prints as "0a".
      sb.append ( String.format ( "%02x", b & 0xff ) );
    }
    return sb.toString ();
  }

  @Override
  public User getUserDefaults ()
  {
    User user = new User ();
    user.setStatus ( UserAccountStatus.ACTIVE );
    return user;
  }

  /**
   * The users row is inserted first to obtain the id that permissions and memberships are then
   * saved under.
   */
  @Override
  public Long addUser ( User user )
  {
    Map<String, Object> row = new HashMap<> ();
    row.put ( "username", user.getUsername () );
    // A null password stays null and then never matches.
    row.put ( "password", hashPassword ( user.getPassword () ) );
    row.put ( "full_name", user.getFullName () );
    row.put ( "email", user.getEmail () );
    row.put ( "external_user_id", user.getExternalUserId () );
    // A user with no status is stored ACTIVE; users added here are never system users and start
    // with zero failed logins.
    row.put ( "status", ( user.getStatus () == null ? UserAccountStatus.ACTIVE : user.getStatus () ).name () );
    row.put ( "lock_reason", user.getLockReason () == null ? null : user.getLockReason ().name () );
    row.put ( "is_system", Boolean.FALSE );
    row.put ( "failed_login_count", 0 );
    row.put ( "created_at", SecurityJdbcSupport.now () );
    Long id = SecurityJdbcSupport.insert ( jdbcTemplate, "users", row );
    saveRelations ( id, user, true );
    log.info ( "User {} added with id {}", user.getUsername (), id );
    audit ( "ADD", id, null );
    return id;
  }

  @Override
  public User getUserById ( Long id )
  {
    return loadUser ( "id", id );
  }

  @Override
  public User getUserByUsername ( String username )
  {
    return loadUser ( "username", username );
  }

  /**
   * column is concatenated into the SQL; its only callers pass the fixed names id and username.
   * Returns null when no row matches.
   */
  private User loadUser ( String column, Object value )
  {
    List<User> users = jdbcTemplate.query ( "SELECT * FROM users WHERE " + column + " = ?", USER_MAPPER, value );
    if ( users.isEmpty () )
    {
      return null;
    }
    User user = users.get ( 0 );
    user.getPermission ().addAll ( SecurityJdbcSupport.loadPermissions ( jdbcTemplate, "user_permissions", "user_id",
      user.getId () ) );
    // Groups are added in name order, each carrying only id and name, wrapped in a UserGroup.
    for ( Map<String, Object> row : jdbcTemplate.queryForList ( "SELECT g.id, g.name FROM app_groups g " +
      "JOIN user_groups ug ON ug.group_id = g.id WHERE ug.user_id = ? ORDER BY g.name", user.getId () ) )
    {
      Group group = new Group ();
      // The id is read through Number because the driver decides the boxed type in queryForList
      // maps.
      group.setId ( ( (Number) row.get ( "id" ) ).longValue () );
      group.setName ( (String) row.get ( "name" ) );
      UserGroup userGroup = new UserGroup ();
      userGroup.setGroup ( group );
      user.getUserGroup ().add ( userGroup );
    }
    return user;
  }

  /**
   * Status, lock reason and system flag are left alone here; lockUser, unlockUser and deleteUser
   * change them.
   */
  @Override
  public void updateUser ( User user, boolean updateGroups )
  {
    jdbcTemplate.update ( "UPDATE users SET username = ?, full_name = ?, email = ?, external_user_id = ? WHERE id = ?",
      user.getUsername (), user.getFullName (), user.getEmail (), user.getExternalUserId (), user.getId () );
    updatePassword ( user );
    saveRelations ( user.getId (), user, updateGroups );
    log.info ( "User {} updated", user.getId () );
    audit ( "UPDATE", user.getId (), null );
  }

  private void updatePassword ( User user )
  {
    // A null password or the placeholder keeps the stored hash; any other value is hashed with a
    // fresh salt and replaces it.
    if ( user.getPassword () != null && !PASSWORD_PLACEHOLDER.equals ( user.getPassword () ) )
    {
      jdbcTemplate.update ( "UPDATE users SET password = ? WHERE id = ?", hashPassword ( user.getPassword () ),
        user.getId () );
    }
  }

  private void saveRelations ( Long id, User user, boolean saveGroups )
  {
    // Permissions are saved on every call, memberships only when saveGroups is true, so updateUser
    // with false keeps memberships as they are.
    SecurityJdbcSupport.savePermissions ( jdbcTemplate, "user_permissions", "user_id", id, user.getPermission () );
    if ( saveGroups )
    {
      List<Long> groupIds = new ArrayList<> ();
      for ( UserGroup userGroup : user.getUserGroup () )
      {
        // Entries with no group or a group without id are skipped rather than failing the save.
        if ( userGroup.getGroup () != null && userGroup.getGroup ().getId () != null )
        {
          groupIds.add ( userGroup.getGroup ().getId () );
        }
      }
      SecurityJdbcSupport.saveMemberships ( jdbcTemplate, "user_id", id, groupIds );
    }
  }

  @Override
  public void deleteUser ( Long id, boolean deleteGroups )
  {
    // Deletion only marks the row DELETED; the row and its permissions stay.
    jdbcTemplate.update ( "UPDATE users SET status = ? WHERE id = ?", UserAccountStatus.DELETED.name (), id );
    // Afterwards getUserSessionByToken finds none of the user's tokens and touchUserSession
    // returns false for them.
    jdbcTemplate.update ( "DELETE FROM user_sessions WHERE user_id = ?", id );
    // Memberships are dropped only on request; direct permissions stay in either case.
    if ( deleteGroups )
    {
      jdbcTemplate.update ( "DELETE FROM user_groups WHERE user_id = ?", id );
    }
    log.info ( "User {} deleted", id );
    audit ( "DELETE", id, null );
  }

  @Override
  public boolean isExternalUser ( User user )
  {
    return StringUtils.isNotBlank ( user.getExternalUserId () );
  }

  @Override
  public String createPasswordPlaceholder ( String storedPassword )
  {
    // A user with no stored password gets null, not the placeholder.
    return storedPassword == null ? null : PASSWORD_PLACEHOLDER;
  }

  @Override
  public List<EffectiveUserPermission> getEffectivePermissions ( Long id )
  {
    // Direct permissions carry the literal grantor 'user', group ones the group name; UNION ALL
    // keeps a permission once per source, sorted by permission, then grantor. The id is bound
    // twice, once per half.
    return jdbcTemplate.query ( "SELECT permission, 'user' AS granted_by FROM user_permissions WHERE user_id = ? " +
        "UNION ALL SELECT gp.permission, g.name FROM group_permissions gp JOIN app_groups g ON g.id = gp.group_id " +
        "JOIN user_groups ug ON ug.group_id = g.id WHERE ug.user_id = ? ORDER BY 1, 2",
      new RowMapper<EffectiveUserPermission> ()
      {
        @Override
        public EffectiveUserPermission mapRow ( ResultSet rs, int rowNum )
          throws SQLException
        {
          EffectiveUserPermission permission = new EffectiveUserPermission ();
          // The column must hold a Permission constant name, or valueOf throws.
          permission.setPermission ( Permission.valueOf ( rs.getString ( 1 ) ) );
          permission.setGrantedBy ( rs.getString ( 2 ) );
          return permission;
        }
      }, id, id );
  }

  @Override
  public List<UserStub> getUserStubs ( Set<UserAccountStatus> statuses, String filterQuery )
  {
    // An empty set returns at once, since IN () with no values is not valid SQL.
    if ( statuses.isEmpty () )
    {
      return Collections.emptyList ();
    }
    StringBuilder sql = new StringBuilder ( STUB_SQL ).append ( "WHERE u.status IN (" );
    List<Object> args = new ArrayList<> ();
    for ( UserAccountStatus status : statuses )
    {
      // Example: {ACTIVE, LOCKED} gives "WHERE u.status IN (?, ?) ORDER BY u.username", the names
      // bound in the set's iteration order.
      sql.append ( args.isEmpty () ? "?" : ", ?" );
      args.add ( status.name () );
    }
    sql.append ( ") ORDER BY u.username" );
    // filterQuery is applied to the fetched list, not in SQL.
    return SecurityJdbcSupport.filter ( jdbcTemplate.query ( sql.toString (), STUB_MAPPER, args.toArray () ), filterQuery );
  }

  @Override
  public void lockUser ( Long id, UserAccountLockReason reason )
  {
    // reason must be non-null, as name() is called on it; the failed-login count is kept.
    jdbcTemplate.update ( "UPDATE users SET status = ?, lock_reason = ? WHERE id = ?", UserAccountStatus.LOCKED.name (),
      reason.name (), id );
    log.info ( "User {} locked: {}", id, reason );
    audit ( "LOCK", id, "reason: " + reason );
  }

  @Override
  public void unlockUser ( Long id )
  {
    // Sets ACTIVE whatever the previous status, clearing the reason and zeroing failed logins.
    jdbcTemplate.update ( "UPDATE users SET status = ?, lock_reason = NULL, failed_login_count = 0 WHERE id = ?",
      UserAccountStatus.ACTIVE.name (), id );
    log.info ( "User {} unlocked", id );
    audit ( "UNLOCK", id, null );
  }

  /**
   * Changes only full name, e-mail and password, leaving username, relations and status alone.
   */
  @Override
  public void updateUserProfile ( User user )
  {
    jdbcTemplate.update ( "UPDATE users SET full_name = ?, email = ? WHERE id = ?", user.getFullName (),
      user.getEmail (), user.getId () );
    updatePassword ( user );
    log.info ( "Profile of user {} updated", user.getId () );
  }
}
