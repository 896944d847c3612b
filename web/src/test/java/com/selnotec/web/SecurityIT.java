/*
 * Starts a GreenMail SMTP server on a free local port and an enterprise test server set to send
 * mail there, then checks login, password change and reset, and user, group and permission actions
 * over HTTP. Server, database and mail store are shared by all tests, so each test creates users
 * with names of its own. Calls run as whoever last logged in on the current session: login always
 * opens a new session, and addUser leaves the session logged in as admin, so the order of login
 * calls within a test decides which user each later call acts as.
 */
package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login, sessions, users, groups and permissions over HTTP through {@link TestServer}, with an
 * SMTP server on this machine receiving the password reset mail.
 */
public class SecurityIT
{
  private static final String SECURITY = "/security/Security.action";
  private static final String USER = "/security/User.action";
  private static final String GROUP = "/security/Group.action";

  private static GreenMail smtp;
  private static TestServer server;

  @BeforeClass
  public static void start ()
    throws Exception
  {
    // Binding port 0 lets the system pick a free port. The socket is closed at once so the number
    // can be given to both GreenMail and the server.
    int smtpPort;
    try ( ServerSocket socket = new ServerSocket ( 0 ) )
    {
      smtpPort = socket.getLocalPort ();
    }
    smtp = new GreenMail ( new ServerSetup ( smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ) );
    smtp.start ();
    // The app.smtp settings send the server's mail to the local GreenMail instance.
    Properties settings = new Properties ();
    settings.setProperty ( "app.smtp.host", "127.0.0.1" );
    settings.setProperty ( "app.smtp.port", String.valueOf ( smtpPort ) );
    server = TestServer.start ( "ENTERPRISE", "H2", 0, settings );
  }

  @AfterClass
  public static void stop ()
    throws Exception
  {
    server.stop ();
    smtp.stop ();
  }

  /**
   * The answer nests a second result field holding the code (SUCCESS, INVALID_CREDENTIALS,
   * ACCOUNT_LOCKED) next to userProfile, which is why callers read path("result") again.
   */
  private static JsonNode login ( String username, String password )
    throws Exception
  {
    server.newSession ();
    return server.call ( SECURITY, "login", "username", username, "password", password ).path ( "result" );
  }

  /**
   * permissions is the inside of a JSON array, such as "\"GROUP_ADD\"", or empty for none. Returns
   * the new user's id as a number.
   */
  private static long addUser ( String username, String password, String email, String permissions )
    throws Exception
  {
    login ( "admin", "admin123" );
    JsonNode added = server.call ( USER, "add", "user", "{\"username\":\"" + username + "\",\"password\":\"" + password +
      "\",\"email\":\"" + email + "\",\"fullName\":\"" + username + "\",\"permission\":[" + permissions + "]}" );
    assertTrue ( added.toString (), added.path ( "success" ).asBoolean () );
    return added.path ( "data" ).path ( "id" ).asLong ();
  }

  @Test
  public void loginCountsWrongPasswordsAndLogout ()
    throws Exception
  {
    addUser ( "counted", "pw-counted", "counted@example.com", "" );
    assertEquals ( "INVALID_CREDENTIALS", login ( "counted", "wrong" ).path ( "result" ).asText () );
    JsonNode ok = login ( "counted", "pw-counted" );
    assertEquals ( "SUCCESS", ok.path ( "result" ).asText () );
    assertEquals ( "counted", ok.path ( "userProfile" ).path ( "username" ).asText () );
    assertTrue ( server.call ( SECURITY, "logout" ).path ( "result" ).path ( "loggedOut" ).asBoolean () );

    // After the earlier wrong password and one successful login, five more wrong passwords lock
    // the account, and even the correct password is then refused.
    for ( int i = 0; i < 5; i++ )
    {
      login ( "counted", "wrong" );
    }
    assertEquals ( "ACCOUNT_LOCKED", login ( "counted", "pw-counted" ).path ( "result" ).asText () );
  }

  @Test
  public void changePassword ()
    throws Exception
  {
    addUser ( "changer", "old-pw", "changer@example.com", "" );
    login ( "changer", "old-pw" );
    JsonNode mistyped = server.call ( SECURITY, "changePassword", "oldPassword", "old-pw", "newPassword", "new-pw",
                                      "newPassword2", "new-wp" );
    // A confirmation that differs from the new password fails on the newPassword2 field, and the
    // password stays unchanged.
    assertEquals ( mistyped.toString (), "newPassword2", mistyped.path ( "errors" ).get ( 0 ).path ( "field" ).asText () );
    JsonNode changed = server.call ( SECURITY, "changePassword", "oldPassword", "old-pw", "newPassword", "new-pw",
                                     "newPassword2", "new-pw" );
    assertTrue ( changed.toString (), changed.path ( "success" ).asBoolean () );
    assertEquals ( "INVALID_CREDENTIALS", login ( "changer", "old-pw" ).path ( "result" ).asText () );
    assertEquals ( "SUCCESS", login ( "changer", "new-pw" ).path ( "result" ).asText () );
  }

  @Test
  public void passwordResetByMailAndUsernameRecovery ()
    throws Exception
  {
    addUser ( "forgetful", "lost-pw", "forgetful@example.com", "" );
    server.newSession ();
    // Finishing a reset that was never started fails even with matching passwords.
    JsonNode early = server.call ( SECURITY, "resetPasswordFinish", "username", "forgetful", "resetToken", "x",
                                   "newPassword", "x", "newPassword2", "x" );
    assertFalse ( "no reset started", early.path ( "success" ).asBoolean () );

    assertTrue ( server.call ( SECURITY, "resetPasswordInit", "username", "forgetful" ).path ( "success" ).asBoolean () );
    // Waits up to 10 s for one mail, the reset mail; getReceivedMessages returns the mail received
    // so far.
    assertTrue ( smtp.waitForIncomingEmail ( 10000, 1 ) );
    MimeMessage mail = smtp.getReceivedMessages ()[0];
    assertEquals ( "forgetful@example.com", mail.getAllRecipients ()[0].toString () );
    assertTrue ( GreenMailUtil.getBody ( mail ), GreenMailUtil.getBody ( mail ).contains ( "forgetful" ) );

    // (?s) lets .* span line breaks, so the token is the run of non-space text after "Reset token:
    // ". If that text is absent, the whole body is left unchanged.
    String token = GreenMailUtil.getBody ( mail ).replaceAll ( "(?s).*Reset token: (\\S+).*", "$1" );
    JsonNode guessed = server.call ( SECURITY, "resetPasswordFinish", "username", "forgetful", "resetToken", "x",
                                     "newPassword", "found-pw", "newPassword2", "found-pw" );
    assertFalse ( "the token is not known", guessed.path ( "success" ).asBoolean () );
    JsonNode mistyped = server.call ( SECURITY, "resetPasswordFinish", "username", "forgetful", "resetToken", token,
                                      "newPassword", "found-pw", "newPassword2", "found-wp" );
    // A correct token with mismatched passwords is a VALIDATION error, and the token can still be
    // used afterwards.
    assertEquals ( mistyped.toString (), "VALIDATION", mistyped.path ( "errorType" ).asText () );
    JsonNode finished = server.call ( SECURITY, "resetPasswordFinish", "username", "forgetful", "resetToken", token,
                                      "newPassword", "found-pw", "newPassword2", "found-pw" );
    assertTrue ( finished.toString (), finished.path ( "success" ).asBoolean () );
    assertEquals ( "SUCCESS", login ( "forgetful", "found-pw" ).path ( "result" ).asText () );

    assertTrue ( server.call ( SECURITY, "recoverUsername", "email", "forgetful@example.com" ).path ( "success" ).asBoolean () );
    JsonNode unknown = server.call ( SECURITY, "recoverUsername", "email", "nobody@example.com" );
    // An email with no user behind it is an APPLICATION error.
    assertEquals ( "APPLICATION", unknown.path ( "errorType" ).asText () );
  }

  @Test
  public void userOperations ()
    throws Exception
  {
    login ( "admin", "admin123" );
    assertEquals ( "ACTIVE", server.call ( USER, "defaults" ).path ( "data" ).path ( "status" ).asText () );
    // addUser logs in as admin each time, so these calls and the ones that follow run as admin.
    long first = addUser ( "alice", "pw-alice", "alice@example.com", "\"GROUP_ADD\"" );
    long second = addUser ( "bob", "pw-bob", "bob@example.com", "" );

    JsonNode duplicate = server.call ( USER, "add", "user", "{\"username\":\"alice\",\"password\":\"x\"}" );
    assertFalse ( duplicate.path ( "success" ).asBoolean () );
    // A second user named alice is refused, with the username named in the answer.
    assertTrue ( duplicate.toString (), duplicate.toString ().contains ( "username" ) );

    JsonNode got = server.call ( USER, "get", "userId", String.valueOf ( first ) ).path ( "data" );
    assertEquals ( "alice@example.com", got.path ( "email" ).asText () );
    assertFalse ( "password placeholder only", got.path ( "password" ).asText ().contains ( "pw-alice" ) );

    // The filter value "bo" matches bob and no other user.
    JsonNode listed = server.call ( USER, "list", "filter", "[{\"property\":\"username\",\"value\":\"bo\"}]" );
    assertEquals ( listed.toString (), 1, listed.path ( "total" ).asInt () );
    assertEquals ( "bob", listed.path ( "data" ).get ( 0 ).path ( "username" ).asText () );

    // Sends back the password value that get returned. Login with bob's old password still works
    // afterwards, so this value leaves the password as it was.
    JsonNode updated = server.call ( USER, "update", "user", "{\"id\":" + second + ",\"username\":\"bob\",\"password\":\"" +
      got.path ( "password" ).asText () + "\",\"email\":\"robert@example.com\",\"fullName\":\"Robert\"}" );
    assertTrue ( updated.toString (), updated.path ( "success" ).asBoolean () );
    assertEquals ( "robert@example.com",
                   server.call ( USER, "get", "userId", String.valueOf ( second ) ).path ( "data" ).path ( "email" ).asText () );
    assertEquals ( "SUCCESS", login ( "bob", "pw-bob" ).path ( "result" ).asText () );
    // Logged in as bob, who changes his own profile.
    JsonNode profile = server.call ( USER, "updateProfile", "user", "{\"id\":" + second +
      ",\"username\":\"bob\",\"fullName\":\"Bobby\",\"email\":\"bobby@example.com\"}" );
    assertTrue ( profile.toString (), profile.path ( "success" ).asBoolean () );

    // Admin must log in again before lock, and again after bob's refused login, because each login
    // opens a new session.
    login ( "admin", "admin123" );
    assertTrue ( server.call ( USER, "lock", "userId", String.valueOf ( second ) ).path ( "success" ).asBoolean () );
    assertEquals ( "ACCOUNT_LOCKED", login ( "bob", "pw-bob" ).path ( "result" ).asText () );
    login ( "admin", "admin123" );
    assertTrue ( server.call ( USER, "unlock", "userId", String.valueOf ( second ) ).path ( "success" ).asBoolean () );
    // Alice's only effective permission is the one given at creation.
    JsonNode permissions = server.call ( USER, "getEffectivePermissions", "userId", String.valueOf ( first ) );
    assertEquals ( permissions.toString (), "GROUP_ADD", permissions.path ( "data" ).get ( 0 ).path ( "permission" ).asText () );
    assertTrue ( server.call ( USER, "delete", "userId", String.valueOf ( second ) ).path ( "success" ).asBoolean () );
    assertEquals ( 0, server.call ( USER, "list", "filterQuery", "username:bob" ).path ( "total" ).asInt () );
    // Once bob is deleted, his login fails as unknown credentials and not as a locked account.
    assertEquals ( "INVALID_CREDENTIALS", login ( "bob", "pw-bob" ).path ( "result" ).asText () );
  }

  @Test
  public void groupOperations ()
    throws Exception
  {
    long member = addUser ( "carol", "pw-carol", "carol@example.com", "" );
    login ( "admin", "admin123" );
    assertTrue ( server.call ( GROUP, "defaults" ).path ( "success" ).asBoolean () );
    // The group gets a permission and carol as member; carol's effective permissions then include
    // it through the group.
    JsonNode added = server.call ( GROUP, "add", "group", "{\"name\":\"Operators\",\"permission\":[\"SCHEDULER_START\"]," +
      "\"userGroup\":[{\"user\":{\"id\":" + member + "}}]}" );
    assertTrue ( added.toString (), added.path ( "success" ).asBoolean () );
    String groupId = added.path ( "data" ).path ( "id" ).asText ();

    assertEquals ( "Operators", server.call ( GROUP, "get", "groupId", groupId ).path ( "data" ).path ( "name" ).asText () );
    assertTrue ( server.call ( GROUP, "list" ).toString ().contains ( "Operators" ) );
    assertEquals ( "carol", server.call ( GROUP, "listMembers", "groupId", groupId ).path ( "data" ).get ( 0 )
      .path ( "username" ).asText () );
    assertTrue ( server.call ( USER, "getEffectivePermissions", "userId", String.valueOf ( member ) ).toString ()
                   .contains ( "SCHEDULER_START" ) );

    // An update with empty permission and member lists removes both, and listMembers returns 0.
    JsonNode updated = server.call ( GROUP, "update", "group", "{\"id\":" + groupId + ",\"name\":\"Night operators\"," +
      "\"permission\":[],\"userGroup\":[]}" );
    assertTrue ( updated.toString (), updated.path ( "success" ).asBoolean () );
    assertEquals ( 0, server.call ( GROUP, "listMembers", "groupId", groupId ).path ( "total" ).asInt () );
    assertTrue ( server.call ( GROUP, "delete", "groupId", groupId ).path ( "success" ).asBoolean () );
    // Getting a deleted group is an APPLICATION error.
    assertEquals ( "APPLICATION", server.call ( GROUP, "get", "groupId", groupId ).path ( "errorType" ).asText () );
  }

  @Test
  public void actionsRequireAuthenticationAndPermissions ()
    throws Exception
  {
    // A fresh session with no login is refused with an AUTHENTICATION error.
    server.newSession ();
    assertEquals ( "AUTHENTICATION", server.call ( USER, "list" ).path ( "errorType" ).asText () );

    addUser ( "dave", "pw-dave", "dave@example.com", "" );
    login ( "dave", "pw-dave" );
    JsonNode refused = server.call ( GROUP, "add", "group", "{\"name\":\"Intruders\"}" );
    assertEquals ( "AUTHORIZATION", refused.path ( "errorType" ).asText () );
    // A user with no permissions is refused with AUTHORIZATION, and the answer names GROUP_ADD as
    // required.
    assertEquals ( "GROUP_ADD", refused.path ( "errors" ).get ( 0 ).path ( "requiredPermissions" ).get ( 0 ).asText () );
  }
}
