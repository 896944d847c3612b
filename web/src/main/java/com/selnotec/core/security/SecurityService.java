/*
 * Authenticates users against their stored password hashes and opens sessions through
 * IUserSessionService. Permission checks build a UserProfile from the user's effective
 * permissions. A login first refuses locked accounts, then checks the credentials: a failure on an
 * active account increments failed_login_count and locks the account at MAX_FAILED_LOGINS, while a
 * success resets the counter and stores a session under the request's token. Session-based calls
 * resolve a token to a user only through a join that requires an ACTIVE account. A password reset
 * stores a random token and its request time, mails the token over SMTP settings from the config
 * service, and the finish step accepts it for 24 hours. Encrypted security tokens use an AES key
 * made when the instance is constructed.
 */
package com.selnotec.core.security;

import com.selnotec.common.reflection.ReflectionUtils;
import com.selnotec.common.text.StringUtils;
import com.selnotec.core.audit.IAuditTrailService;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.domain.model.audit.AuditTrailEntryCategory;
import com.selnotec.domain.model.security.EffectiveUserPermission;
import com.selnotec.domain.model.security.LoginOperationRequest;
import com.selnotec.domain.model.security.LoginOperationResult;
import com.selnotec.domain.model.security.LogoutOperationResult;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.model.security.User;
import com.selnotec.domain.model.security.UserAccountLockReason;
import com.selnotec.domain.model.security.UserAccountStatus;
import com.selnotec.domain.model.security.UserProfile;
import com.selnotec.domain.model.security.UserSession;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.security.UserNotAuthenticatedException;
import com.selnotec.domain.security.UserNotAuthorizedException;
import net.sourceforge.stripes.action.ActionBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * {@link ISecurityService} over the user and user session services. A user's account is locked after
 * {@value #MAX_FAILED_LOGINS} failed logins in a row; a password reset is valid for 24 hours.
 */
public class SecurityService
  implements ISecurityService
{
  /**
   * Failed logins in a row that lock an account.
   */
  public static final int MAX_FAILED_LOGINS = 5;

  private static final Logger log = LoggerFactory.getLogger ( SecurityService.class );

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, the lifetime of a reset token.
   */
  private static final long RESET_VALIDITY_MILLIS = 24L * 60 * 60 * 1000;

  /**
   * Shared source of the reset tokens and of the cipher IVs.
   */
  private static final SecureRandom RANDOM = new SecureRandom ();

  /**
   * Created once per instance and not stored anywhere in this code, so a new instance has a
   * different key.
   */
  private final SecretKey tokenKey;

  private JdbcTemplate jdbcTemplate;

  private IUserService userService;

  private IUserSessionService userSessionService;

  private IApplicationConfigService applicationConfigService;

  private IAuditTrailService auditTrailService;

  public SecurityService ()
  {
    try
    {
      // A 128-bit AES key; a provider failure becomes an IllegalStateException, so construction
      // fails.
      KeyGenerator keyGenerator = KeyGenerator.getInstance ( "AES" );
      keyGenerator.init ( 128 );
      tokenKey = keyGenerator.generateKey ();
    }
    catch ( GeneralSecurityException e )
    {
      throw new IllegalStateException ( e );
    }
  }

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setUserService ( IUserService userService )
  {
    this.userService = userService;
  }

  public void setUserSessionService ( IUserSessionService userSessionService )
  {
    this.userSessionService = userSessionService;
  }

  public void setApplicationConfigService ( IApplicationConfigService applicationConfigService )
  {
    this.applicationConfigService = applicationConfigService;
  }

  public void setAuditTrailService ( IAuditTrailService auditTrailService )
  {
    this.auditTrailService = auditTrailService;
  }

  @Override
  public LoginOperationResult login ( LoginOperationRequest request )
  {
    LoginOperationResult result = new LoginOperationResult ();
    User user = userService.getUserByUsername ( request.getUsername () );
    // The lock check comes first, so a locked account gets ACCOUNT_LOCKED even when the password
    // is right, and its failure counter is left unchanged.
    if ( user != null && user.getStatus () == UserAccountStatus.LOCKED )
    {
      log.info ( "Login of locked user {} refused", user.getUsername () );
      auditLogin ( user.getId (), request, "LOGIN_FAILED", "account locked" );
      result.setResult ( LoginOperationResult.Result.ACCOUNT_LOCKED );
      result.setMessage ( "The user account is locked." );
      return result;
    }
    // An unknown user, a status other than ACTIVE or a wrong password all produce the same result
    // and message.
    if ( user == null || user.getStatus () != UserAccountStatus.ACTIVE ||
      !UserService.matchesPassword ( user.getPassword (), request.getPassword () ) )
    {
      log.info ( "Login of user {} failed: invalid credentials", request.getUsername () );
      auditLogin ( user == null ? null : user.getId (), request, "LOGIN_FAILED", "invalid credentials" );
      // Only active accounts are counted. The lock test uses the count loaded before the increment
      // plus one. With a stored count of 4, the update makes it 5, 4 + 1 >= 5 holds and the
      // account is locked. With 3, it becomes 4 and nothing more happens.
      if ( user != null && user.getStatus () == UserAccountStatus.ACTIVE )
      {
        jdbcTemplate.update ( "UPDATE users SET failed_login_count = failed_login_count + 1 WHERE id = ?", user.getId () );
        if ( user.getFailedLoginCount () + 1 >= MAX_FAILED_LOGINS )
        {
          userService.lockUser ( user.getId (), UserAccountLockReason.FAILED_LOGINS );
        }
      }
      result.setResult ( LoginOperationResult.Result.INVALID_CREDENTIALS );
      result.setMessage ( "Invalid username or password." );
      return result;
    }
    // A successful login resets the failure counter and records the login time.
    jdbcTemplate.update ( "UPDATE users SET failed_login_count = 0, last_login_at = ? WHERE id = ?",
      SecurityJdbcSupport.now (), user.getId () );
    // The session is keyed by the request's session token, and addUserSession replaces any session
    // already stored under that token.
    UserSession session = new UserSession ();
    session.setToken ( request.getSessionToken () );
    session.setUserId ( user.getId () );
    session.setOrigin ( request.getSessionOrigin () );
    session.setLocalHost ( request.getLocalHost () );
    session.setHttpServerHost ( request.getHttpServerHost () );
    session.setHttpClientHost ( request.getHttpClientHost () );
    userSessionService.addUserSession ( session );
    log.info ( "User {} logged in", user.getUsername () );
    auditLogin ( user.getId (), request, "LOGIN", null );
    result.setResult ( LoginOperationResult.Result.SUCCESS );
    result.setUserProfile ( createUserProfile ( user ) );
    return result;
  }

  @Override
  public LogoutOperationResult logout ( String token )
  {
    LogoutOperationResult result = new LogoutOperationResult ();
    // For an unknown token nothing is deleted or audited, and the result reports loggedOut as
    // false.
    UserSession session = userSessionService.getUserSessionByToken ( token );
    if ( session != null )
    {
      userSessionService.deleteUserSession ( session.getId () );
      log.info ( "User {} logged out", session.getUserId () );
      // The user is looked up only to put a username in the audit entry; the username is null if
      // the user is gone.
      User user = userService.getUserById ( session.getUserId () );
      String username = user == null ? null : user.getUsername ();
      auditTrailService.addEntry ( session.getUserId (), username, AuditTrailEntryCategory.AUTHENTICATION, "LOGOUT",
        String.valueOf ( session.getUserId () ), username, null );
    }
    result.setLoggedOut ( session != null );
    return result;
  }

  /**
   * Records a login attempt with the username tried and the client host.
   */
  private void auditLogin ( Long userId, LoginOperationRequest request, String operation, String reason )
  {
    // Produces text such as "client host: H, invalid credentials", or no reason part for a
    // successful login.
    String details = "client host: " + request.getHttpClientHost () + ( reason == null ? "" : ", " + reason );
    auditTrailService.addEntry ( userId, request.getUsername (), AuditTrailEntryCategory.AUTHENTICATION, operation,
      userId == null ? null : String.valueOf ( userId ), request.getUsername (), details );
  }

  @Override
  public boolean isUserAuthenticated ( String token )
  {
    return getAuthenticatedUserId ( token ) != null;
  }

  /**
   * @return the id of the active user of the session, or null
   */
  private Long getAuthenticatedUserId ( String token )
  {
    // The join with users makes a session whose user is locked or deleted count as unauthenticated
    // even though the session row remains; if several rows match, the first is used.
    List<Long> ids = jdbcTemplate.queryForList ( "SELECT s.user_id FROM user_sessions s JOIN users u ON u.id = " +
      "s.user_id WHERE s.token = ? AND u.status = ?", Long.class, token, UserAccountStatus.ACTIVE.name () );
    return ids.isEmpty () ? null : ids.get ( 0 );
  }

  @Override
  public UserProfile getAuthenticatedUserProfile ( String token )
  {
    Long userId = getAuthenticatedUserId ( token );
    return userId == null ? null : createUserProfile ( userService.getUserById ( userId ) );
  }

  private UserProfile createUserProfile ( User user )
  {
    // Deleted users yield no profile, and callers treat null as no user.
    if ( user == null || user.getStatus () == UserAccountStatus.DELETED )
    {
      return null;
    }
    UserProfile profile = new UserProfile ();
    profile.setUserId ( user.getId () );
    profile.setExternalUserId ( user.getExternalUserId () );
    profile.setUsername ( user.getUsername () );
    profile.setFullName ( user.getFullName () );
    profile.setEmail ( user.getEmail () );
    // Collecting into an EnumSet merges the user's own permissions with its groups' permissions,
    // so each permission appears once.
    Set<Permission> permissions = EnumSet.noneOf ( Permission.class );
    for ( EffectiveUserPermission permission : userService.getEffectivePermissions ( user.getId () ) )
    {
      permissions.add ( permission.getPermission () );
    }
    profile.getPermission ().addAll ( permissions );
    return profile;
  }

  @Override
  public void checkAuthenticatedUserPermissions ( String token, Set<Permission> all, Set<Permission> any )
    throws UserNotAuthenticatedException, UserNotAuthorizedException
  {
    UserProfile profile = getAuthenticatedUserProfile ( token );
    if ( profile == null )
    {
      throw new UserNotAuthenticatedException ( "The operation requires an authenticated user." );
    }
    // A null set skips this check, and an empty set always passes because containsAll of an empty
    // set is true.
    if ( all != null && !profile.getPermission ().containsAll ( all ) )
    {
      throw new UserNotAuthorizedException ( "User " + profile.getUsername () + " lacks some of the permissions: " +
        all, all );
    }
    // A null or empty set passes; otherwise at least one permission must be shared. For example, a
    // profile with {A, B} checked against any = {C} is disjoint, so the call throws.
    if ( any != null && !any.isEmpty () && Collections.disjoint ( profile.getPermission (), any ) )
    {
      throw new UserNotAuthorizedException ( "User " + profile.getUsername () + " has none of the permissions: " +
        any, any );
    }
  }

  /**
   * An action with neither annotation is not checked.
   */
  @Override
  public void checkMethodAccess ( Method handler, Class<? extends ActionBean> beanClass, String token )
  {
    RequiresAuthentication authentication = ReflectionUtils.getAnnotation ( handler, beanClass,
      RequiresAuthentication.class );
    RequiresAnyPermissions permissions = ReflectionUtils.getAnnotation ( handler, beanClass,
      RequiresAnyPermissions.class );
    // A permissions annotation takes precedence and also demands authentication, since
    // checkAuthenticatedUserPermissions throws when there is no profile. If it lists no
    // permissions, only authentication is required.
    if ( permissions != null )
    {
      Set<Permission> any = EnumSet.noneOf ( Permission.class );
      any.addAll ( Arrays.asList ( permissions.value () ) );
      checkAuthenticatedUserPermissions ( token, EnumSet.noneOf ( Permission.class ), any );
    }
    else if ( authentication != null && authentication.value () && !isUserAuthenticated ( token ) )
    {
      // Reached only when RequiresAuthentication is present with value true and the token has no
      // active user; an annotation with value false requires nothing.
      throw new UserNotAuthenticatedException ( "The operation " + beanClass.getSimpleName () + "." +
        handler.getName () + " requires an authenticated user." );
    }
  }

  @Override
  public void changePassword ( String token, String oldPassword, String newPassword )
  {
    // Uses the active-user lookup, so a locked account cannot change its password through its
    // session.
    Long userId = getAuthenticatedUserId ( token );
    if ( userId == null )
    {
      throw new UserNotAuthenticatedException ( "Changing the password requires an authenticated user." );
    }
    User user = userService.getUserById ( userId );
    // The old password is checked against the stored hash before anything is written.
    if ( !UserService.matchesPassword ( user.getPassword (), oldPassword ) )
    {
      throw new IllegalArgumentException ( "The old password is not correct." );
    }
    setPassword ( userId, newPassword );
    log.info ( "User {} changed the password", user.getUsername () );
  }

  private void setPassword ( Long userId, String password )
  {
    // Also clears any pending reset, so a token already mailed stops working after any password
    // change.
    jdbcTemplate.update ( "UPDATE users SET password = ?, reset_token = NULL, reset_requested_at = NULL WHERE id = ?",
      UserService.hashPassword ( password ), userId );
  }

  @Override
  public UserProfile getUserProfileByEmail ( String email )
  {
    // The e-mail address is matched case-insensitively among accounts that are not deleted; if
    // several match, the lowest id wins.
    List<Long> ids = jdbcTemplate.queryForList ( "SELECT id FROM users WHERE LOWER(email) = LOWER(?) AND status <> ? " +
      "ORDER BY id", Long.class, email, UserAccountStatus.DELETED.name () );
    return ids.isEmpty () ? null : createUserProfile ( userService.getUserById ( ids.get ( 0 ) ) );
  }

  @Override
  public UserProfile getUserProfileByUsername ( String username )
  {
    return createUserProfile ( userService.getUserByUsername ( username ) );
  }

  @Override
  public void resetPasswordInit ( String username, String linkUrl )
  {
    UserProfile profile = getUserProfileByUsername ( username );
    if ( profile == null || StringUtils.isBlank ( profile.getEmail () ) )
    {
      throw new IllegalArgumentException ( "User " + username + " does not exist or has no e-mail address." );
    }
    // 16 random bytes encode to 22 URL-safe Base64 characters without padding.
    byte[] bytes = new byte[16];
    RANDOM.nextBytes ( bytes );
    String resetToken = Base64.getUrlEncoder ().withoutPadding ().encodeToString ( bytes );
    // Overwrites any earlier token, so only the most recent reset request can be finished.
    jdbcTemplate.update ( "UPDATE users SET reset_token = ?, reset_requested_at = ? WHERE id = ?", resetToken,
      SecurityJdbcSupport.now (), profile.getUserId () );
    String text = "A password reset was requested for the SelnoTec user " + username + ".\n\nReset token: " +
      resetToken + "\n" + ( linkUrl == null ? "" : "Link: " + linkUrl + "\n" ) +
      "\nThe reset is valid for 24 hours. If you did not request it, ignore this e-mail.\n";
    // The token is already stored when the mail is sent; a sending failure surfaces as the
    // IllegalStateException from sendMail.
    sendMail ( profile.getEmail (), "SelnoTec password reset", text );
    log.info ( "Password reset of user {} started", username );
  }

  private void sendMail ( String to, String subject, String text )
  {
    Properties properties = new Properties ();
    // smtp.host must be configured, since Properties rejects a null value.
    properties.setProperty ( "mail.smtp.host", applicationConfigService.getString ( "smtp.host" ) );
    Integer port = applicationConfigService.getInteger ( "smtp.port" );
    // Without a configured port, JavaMail falls back to its default.
    if ( port != null )
    {
      properties.setProperty ( "mail.smtp.port", port.toString () );
    }
    String smtpUsername = applicationConfigService.getString ( "smtp.username" );
    // SMTP authentication is turned on only when a username is configured, and the same test below
    // chooses the authenticated send.
    properties.setProperty ( "mail.smtp.auth", String.valueOf ( StringUtils.isNotBlank ( smtpUsername ) ) );
    try
    {
      MimeMessage message = new MimeMessage ( Session.getInstance ( properties ) );
      message.setFrom ( new InternetAddress ( applicationConfigService.getString ( "smtp.from" ) ) );
      message.setRecipients ( Message.RecipientType.TO, InternetAddress.parse ( to ) );
      message.setSubject ( subject, "UTF-8" );
      message.setText ( text, "UTF-8" );
      if ( StringUtils.isNotBlank ( smtpUsername ) )
      {
        Transport.send ( message, smtpUsername, applicationConfigService.getString ( "smtp.password" ) );
      }
      else
      {
        Transport.send ( message );
      }
    }
    catch ( MessagingException e )
    {
      throw new IllegalStateException ( "Error sending e-mail to " + to + ": " + e.getMessage (), e );
    }
  }

  @Override
  public void resetPasswordFinish ( String username, String resetToken, String newPassword )
  {
    // A row matches only when the username, the current reset token and a non-deleted status all
    // hold.
    List<Timestamp> requested = jdbcTemplate.queryForList ( "SELECT reset_requested_at FROM users WHERE username = ? " +
      "AND reset_token = ? AND status <> ?", Timestamp.class, username, resetToken, UserAccountStatus.DELETED.name () );
    // Rejects a request older than 24 hours. Requested at time T and finished at T + 25 h, the
    // check is T < T + 25 h - 24 h = T + 1 h, which holds, so the reset fails.
    if ( requested.isEmpty () || requested.get ( 0 ).getTime () < System.currentTimeMillis () - RESET_VALIDITY_MILLIS )
    {
      throw new IllegalStateException ( "No password reset is pending for user " + username + "." );
    }
    // setPassword clears the token, so each reset token works once.
    setPassword ( userService.getUserByUsername ( username ).getId (), newPassword );
    log.info ( "Password reset of user {} finished", username );
  }

  @Override
  public String createEncryptedSecurityToken ( String principalName )
  {
    try
    {
      // A fresh 16-byte IV, one AES block, is used for every token; CBC needs an IV that differs
      // each time.
      byte[] iv = new byte[16];
      RANDOM.nextBytes ( iv );
      Cipher cipher = Cipher.getInstance ( "AES/CBC/PKCS5Padding" );
      cipher.init ( Cipher.ENCRYPT_MODE, tokenKey, new IvParameterSpec ( iv ) );
      byte[] encrypted = cipher.doFinal ( ( principalName + "|" + System.currentTimeMillis () )
        .getBytes ( StandardCharsets.UTF_8 ) );
      // The token is the IV followed by the ciphertext, so decoding must take the first 16 bytes
      // as the IV. For example, "bob|" plus a 13-digit millisecond value is 17 bytes, which PKCS5
      // pads to 32; with the IV that makes 48 bytes, or 64 Base64 characters.
      byte[] token = Arrays.copyOf ( iv, iv.length + encrypted.length );
      System.arraycopy ( encrypted, 0, token, iv.length, encrypted.length );
      return Base64.getUrlEncoder ().withoutPadding ().encodeToString ( token );
    }
    catch ( GeneralSecurityException e )
    {
      throw new IllegalStateException ( "Error creating security token", e );
    }
  }
}
