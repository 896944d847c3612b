/*
 * Sets up several local services: a GreenMail SMTP server, a JDK HttpServer at /hook that records
 * each posted body in slackPosts, the Quartz 2 example over RMI, and an ENTERPRISE test server
 * logged in as admin. The server gets one connection and an email channel profile named Mail that
 * points at the SMTP port. Tests reuse the static connection and emailProfile ids and wait on
 * received mail by subject through waitForMail, which polls every 500 ms for up to 30 s. Rules and
 * chains run through both actions of each pair and are deleted afterwards; the mail inbox is not
 * cleared between tests.
 */
package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Message channel profiles, test messages, execution notification rules with the messages they
 * make, and job chains over HTTP through {@link TestServer}, through both routes of each pair of
 * actions, against the Quartz 2.1.7 example application of stubs/, an SMTP server and a Slack
 * webhook receiver on this machine.
 */
public class NotificationIT
{
  private static final String Q = "/scheduler/quartz/";
  private static final String PROFILES = "/message/MessageChannelProfile.action";
  /**
   * An open-ended period with only a from bound.
   */
  private static final String ALL_TIME = "{\"from\":\"2000-01-01T00:00:00\"}";

  private static GreenMail smtp;
  private static HttpServer slack;
  /**
   * A CopyOnWriteArrayList because the HttpServer handler adds from its own thread while a test
   * reads the size.
   */
  private static final List<String> slackPosts = new CopyOnWriteArrayList<> ();
  private static ExampleScheduler quartz2;
  private static TestServer server;
  private static String connection;
  private static String emailProfile;

  @BeforeClass
  public static void start ()
    throws Exception
  {
    int smtpPort;
    // A free port is found by binding port 0 and closing the socket; GreenMail then binds that
    // fixed port, which emailJson puts into each profile.
    try ( ServerSocket socket = new ServerSocket ( 0 ) )
    {
      smtpPort = socket.getLocalPort ();
    }
    smtp = new GreenMail ( new ServerSetup ( smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ) );
    smtp.start ();
    slack = HttpServer.create ( new InetSocketAddress ( "127.0.0.1", 0 ), 0 );
    // The handler stores the request body and answers 200 with length -1, meaning no response
    // body, so the webhook call succeeds.
    slack.createContext ( "/hook", exchange -> {
      slackPosts.add ( read ( exchange.getRequestBody () ) );
      exchange.sendResponseHeaders ( 200, -1 );
      exchange.close ();
    } );
    slack.start ();
    quartz2 = ExampleScheduler.start ( "quartz2-app", "rmi" );
    server = TestServer.start ( "ENTERPRISE", "H2", 0, new Properties () );
    server.call ( "/security/Security.action", "login", "username", "admin", "password", "admin123" );
    connection = server.call ( "/connection/ConnectionManagement.action", "addConnection", "parentFolderId", "1",
      "connection", "{\"name\":\"notif\",\"schedulerType\":\"QUARTZ\",\"schedulerObjectName\":\"" + quartz2.getObjectName () +
      "\",\"remoteJmxService\":{\"protocol\":\"RMI\",\"host\":\"127.0.0.1\",\"port\":" + quartz2.getPort () + "}}" )
                       .path ( "data" ).path ( "id" ).asText ();
    ok ( PROFILES, "addProfile", "parentFolderId", "1", "profile", emailJson ( "Mail" ) );
    // The profile id is read back by name from the root of the profile tree, since addProfile's
    // answer is not used.
    emailProfile = find ( ok ( PROFILES, "tree", "node", "root" ).path ( "data" ), "Mail" ).path ( "profileId" ).asText ();
  }

  @AfterClass
  public static void stop ()
    throws Exception
  {
    server.stop ();
    quartz2.stop ();
    slack.stop ( 0 );
    smtp.stop ();
  }

  /**
   * Reads the stream to its end in 4096-byte chunks and decodes the bytes as UTF-8.
   */
  private static String read ( InputStream in )
    throws java.io.IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    byte[] buffer = new byte[4096];
    for ( int n; ( n = in.read ( buffer ) ) != -1; )
    {
      bytes.write ( buffer, 0, n );
    }
    return new String ( bytes.toByteArray (), StandardCharsets.UTF_8 );
  }

  private static JsonNode ok ( String action, String event, String... params )
    throws Exception
  {
    JsonNode answer = server.call ( action, event, params );
    assertTrue ( action + "." + event + ": " + answer, answer.path ( "success" ).asBoolean () );
    return answer;
  }

  /**
   * Returns the first node whose name matches; when none does, the test fails with the searched
   * nodes in the message.
   */
  private static JsonNode find ( JsonNode nodes, String name )
  {
    for ( JsonNode node : nodes )
    {
      if ( name.equals ( node.path ( "name" ).asText () ) )
      {
        return node;
      }
    }
    throw new AssertionError ( name + " not in " + nodes );
  }

  /**
   * Builds an EMAIL profile JSON aimed at the local SMTP port, so every mail sent through it lands
   * in smtp.
   */
  private static String emailJson ( String name )
  {
    return "{\"name\":\"" + name + "\",\"channel\":\"EMAIL\",\"channelConfig\":{\"host\":\"127.0.0.1\",\"port\":" +
           smtp.getSmtp ().getPort () + ",\"from\":\"selnotec@localhost\"}}";
  }

  /**
   * Scans all mail received so far on each poll; an empty subjectPart matches whichever message
   * came first.
   */
  private static MimeMessage waitForMail ( String subjectPart )
    throws Exception
  {
    for ( int i = 0; i < 60; i++ )
    {
      for ( MimeMessage mail : smtp.getReceivedMessages () )
      {
        if ( mail.getSubject ().contains ( subjectPart ) )
        {
          return mail;
        }
      }
      Thread.sleep ( 500 );
    }
    throw new AssertionError ( "no mail " + subjectPart );
  }

  @Test
  public void channelProfilesAndTestMessages ()
    throws Exception
  {
    // Ops and Team are created under folder 1, and their ids are read back from the root tree by
    // name.
    ok ( PROFILES, "addFolder", "parentFolderId", "1", "folderName", "Ops" );
    ok ( PROFILES, "addFolder", "parentFolderId", "1", "folderName", "Team" );
    JsonNode root = ok ( PROFILES, "tree", "node", "root" ).path ( "data" );
    String ops = find ( root, "Ops" ).path ( "folderId" ).asText ();
    String team = find ( root, "Team" ).path ( "folderId" ).asText ();

    String slackJson = "{\"name\":\"Chat\",\"channel\":\"COLLABORATION_SLACK\",\"channelConfig\":{\"apiUrl\":" +
                       "\"http://127.0.0.1:" + slack.getAddress ().getPort () + "/hook\"}}";
    ok ( PROFILES, "addProfile", "parentFolderId", ops, "profile", emailJson ( "Ops mail" ) );
    ok ( PROFILES, "addProfile", "parentFolderId", team, "profile", slackJson );
    // A second profile with the same name in the same folder is refused as VALIDATION.
    JsonNode duplicate = server.call ( PROFILES, "addProfile", "parentFolderId", ops, "profile", emailJson ( "Ops mail" ) );
    assertEquals ( duplicate.toString (), "VALIDATION", duplicate.path ( "errorType" ).asText () );

    // Tree nodes below the root are addressed as folder-<id>; Chat is looked up inside Team.
    String chat = find ( ok ( PROFILES, "tree", "node", "folder-" + team ).path ( "data" ), "Chat" ).path ( "profileId" )
                    .asText ();
    assertEquals ( "COLLABORATION_SLACK", ok ( PROFILES, "getProfile", "profileId", chat ).at ( "/data/channel" ).asText () );
    // updateProfile takes the full JSON with the id inserted at the front, here renaming Chat to
    // Chat room.
    ok ( PROFILES, "updateProfile", "profile", slackJson.replace ( "\"Chat\"", "\"Chat room\"" ).replace ( "{\"name\"",
                                                                                                          "{\"id\":" + chat + ",\"name\"" ) );
    ok ( PROFILES, "moveProfile", "profileId", chat, "targetFolderId", ops );
    ok ( PROFILES, "moveFolder", "folderId", team, "targetFolderId", ops );
    // Once Team sits inside Ops, moving Ops into Team must fail, so server.call is used instead of
    // ok.
    assertFalse ( server.call ( PROFILES, "moveFolder", "folderId", ops, "targetFolderId", team ).path ( "success" )
                        .asBoolean () );
    JsonNode opsTree = ok ( PROFILES, "tree", "node", "folder-" + ops ).path ( "data" );
    find ( opsTree, "Chat room" );
    find ( opsTree, "Team" );

    // sendTestMessage takes a whole profile JSON instead of a stored id, so the Posted profile is
    // used without being saved.
    ok ( PROFILES, "sendTestMessage", "profile", emailJson ( "Posted" ), "recipients", "ops@example.com" );
    assertEquals ( "ops@example.com", waitForMail ( "" ).getAllRecipients ()[0].toString () );
    ok ( PROFILES, "sendTestMessage", "profile", slackJson );
    // Exactly one post is expected, and no other test here posts to the webhook.
    assertEquals ( 1, slackPosts.size () );

    ok ( PROFILES, "deleteProfile", "profileId", chat );
    ok ( PROFILES, "deleteFolder", "folderId", ops );
    // After Ops is deleted together with Team inside it, a tree query for Ops returns no nodes.
    assertEquals ( 0, ok ( PROFILES, "tree", "node", "folder-" + ops ).path ( "data" ).size () );
  }

  @Test
  public void sendTestNotificationMessageThroughBothRoutes ()
    throws Exception
  {
    // Each route's subject carries its action name, so waitForMail tells the two mails apart.
    for ( String action : new String[] { "SendTestMessage", "QuartzSendTestMessage" } )
    {
      String url = Q + "notif/exec/" + action + ".action";
      ok ( url, "test", "channelProfileId", emailProfile, "recipients", "test@example.com", "subjectTemplate",
           "Test " + action, "bodyTemplate", "A test of ${jobName}" );
      assertTrue ( GreenMailUtil.getBody ( waitForMail ( "Test " + action ) ).contains ( "A test of" ) );
      // Without recipients the test send must fail.
      JsonNode refused = server.call ( url, "test", "channelProfileId", emailProfile, "bodyTemplate", "no recipient" );
      assertFalse ( refused.toString (), refused.path ( "success" ).asBoolean () );
    }
  }

  @Test
  public void notificationRulesThroughBothRoutesAndTheirMessages ()
    throws Exception
  {
    for ( String action : new String[] { "ExecNotificationRule", "QuartzExecNotificationRule" } )
    {
      String url = Q + "notif/exec/" + action + ".action";
      String rule = "{\"name\":\"Failures " + action + "\",\"jobGroupName\":\"examples\",\"jobName\":\"failing\"," +
                    "\"enabled\":true,\"execStatuses\":[\"ERROR\"],\"messageChannelProfileId\":" + emailProfile +
                    ",\"recipients\":\"ops@example.com\",\"subjectTemplate\":\"" + action +
                    ": ${jobName} ${execStatus}\",\"bodyTemplate\":\"${exception}\",\"attachLog\":true}";
      String id = ok ( url, "add", "connectionId", connection, "notificationRule", rule ).at ( "/data/id" ).asText ();
      // A second rule without job fields applies to the whole scheduler; it is only listed and
      // deleted, so listForJob for failing still counts 1.
      String whole = ok ( url, "add", "connectionId", connection, "notificationRule",
                          "{\"name\":\"All " + action + "\",\"enabled\":true,\"execStatuses\":[\"VETO\"]," +
                          "\"messageChannelProfileId\":" + emailProfile + ",\"recipients\":\"x@example.com\"," +
                          "\"subjectTemplate\":\"s\",\"bodyTemplate\":\"b\"}" ).at ( "/data/id" ).asText ();
      assertEquals ( 1, ok ( url, "listForJob", "connectionId", connection, "jobGroupName", "examples", "jobName",
                             "failing" ).path ( "total" ).asInt () );
      find ( ok ( url, "listForScheduler", "connectionId", connection ).path ( "data" ), "All " + action );
      // update reuses the rule JSON with its id inserted; disable followed by get checks the flag,
      // and enable restores it before the job is fired.
      ok ( url, "update", "connectionId", connection, "notificationRule",
           rule.replace ( "{\"name\"", "{\"id\":" + id + ",\"name\"" ) );
      ok ( url, "disable", "connectionId", connection, "notificationRuleId", id );
      assertFalse ( ok ( url, "get", "connectionId", connection, "notificationRuleId", id ).at ( "/data/enabled" )
                      .asBoolean () );
      ok ( url, "enable", "connectionId", connection, "notificationRuleId", id );
      ok ( url, "delete", "connectionId", connection, "notificationRuleId", whole );

      // Firing failing by hand produces the ERROR run the enabled rule mails about; the
      // ${exception} body must name IllegalStateException.
      ok ( Q + "QuartzJob.action", "trigger", "connectionId", connection, "jobDetail",
           "{\"group\":{\"name\":\"examples\"},\"name\":\"failing\"}" );
      assertTrue ( GreenMailUtil.getBody ( waitForMail ( action + ": failing ERROR" ) ).contains ( "IllegalStateException" ) );

      // Messages are listed by creator type and the rule's id; the first message's first
      // attachment is the log, downloaded by URL with its attachment id.
      JsonNode messages = ok ( "/message/Message.action", "listForCreator", "connectionId", connection, "creatorType",
                               "QUARTZ_EXEC_NOTIF_RULE", "creatorId", id, "fetchPeriod", ALL_TIME );
      JsonNode attachment = messages.path ( "data" ).get ( 0 ).path ( "attachments" ).get ( 0 );
      String download = "/message/Message.action?downloadAttachment=&connectionId=" + connection + "&attachmentId=" +
                        attachment.path ( "id" ).asText ();
      assertTrue ( server.get ( download ).contains ( "About to fail" ) );
      // newSession drops the login, so the same URL must answer with AUTHENTICATION; logging in
      // again keeps the remaining calls working.
      server.newSession ();
      assertTrue ( "plain IDs need a login", server.get ( download ).contains ( "\"AUTHENTICATION\"" ) );
      server.call ( "/security/Security.action", "login", "username", "admin", "password", "admin123" );
      ok ( url, "delete", "connectionId", connection, "notificationRuleId", id );
    }
  }

  @Test
  public void jobChainsThroughBothRoutesFireTheirTarget ()
    throws Exception
  {
    // A durable target job chained.target is added once for both routes; durability lets a Quartz
    // job stay stored without any trigger.
    ok ( Q + "QuartzJob.action", "add", "connectionId", connection, "jobDetail", "{\"group\":{\"name\":\"chained\"}," +
         "\"name\":\"target\",\"jobClass\":\"com.selnotec.stubs.quartz2app.ExampleQuartz2App$HelloJob\",\"durability\":true}" );
    for ( String action : new String[] { "JobChain", "QuartzJobChain" } )
    {
      String url = Q + "chain/" + action + ".action";
      // The chain starts disabled and puts the action name into the target's job data, which the
      // history filter later uses to pick out this route's target run.
      String chain = "{\"name\":\"Chain " + action + "\",\"jobGroupName\":\"examples\",\"jobName\":\"failing\"," +
                     "\"execStatuses\":[\"ERROR\"],\"targetJobGroupName\":\"chained\",\"targetJobName\":\"target\"," +
                     "\"targetJobDataMap\":{\"greeting\":\"" + action + "\"},\"enabled\":false}";
      String id = ok ( url, "add", "connectionId", connection, "jobChain", chain ).at ( "/data/id" ).asText ();
      assertEquals ( 1, ok ( url, "listForJob", "connectionId", connection, "jobGroupName", "examples", "jobName",
                             "failing" ).path ( "total" ).asInt () );
      find ( ok ( url, "listForScheduler", "connectionId", connection ).path ( "data" ), "Chain " + action );
      // update adds VETO to the statuses, so get must return 2 of them.
      ok ( url, "update", "connectionId", connection, "jobChain", chain.replace ( "{\"name\"", "{\"id\":" + id + ",\"name\"" )
                                                                      .replace ( "\"ERROR\"", "\"ERROR\",\"VETO\"" ) );
      assertEquals ( 2, ok ( url, "get", "connectionId", connection, "jobChainId", id ).at ( "/data/execStatuses" ).size () );
      ok ( url, "enable", "connectionId", connection, "jobChainId", id );

      ok ( Q + "QuartzJob.action", "trigger", "connectionId", connection, "jobDetail",
           "{\"group\":{\"name\":\"examples\"},\"name\":\"failing\"}" );
      boolean fired = false;
      // Polls up to 60 × 500 ms (30 s) for a chained.target run of type QD_JOB_CHAIN matching the
      // action name, ending as soon as one shows up.
      for ( int i = 0; i < 60 && !fired; i++ )
      {
        Thread.sleep ( 500 );
        fired = ok ( Q + "QuartzExecHistory.action", "listForJob", "connectionId", connection, "jobGroupName", "chained",
                     "jobName", "target", "fetchPeriod", ALL_TIME, "filterQuery", "execType:QD_JOB_CHAIN AND " + action )
                  .path ( "total" ).asInt () > 0;
      }
      assertTrue ( "the chain fired its target", fired );
      // Disabling and deleting the chain keeps it from firing again when the second route triggers
      // failing.
      ok ( url, "disable", "connectionId", connection, "jobChainId", id );
      ok ( url, "delete", "connectionId", connection, "jobChainId", id );
    }
  }

  @Test
  public void localSkypeInstallationCheck ()
    throws Exception
  {
    // The check is expected to fail with an APPLICATION error whose answer mentions Skype.
    JsonNode check = server.call ( "/message/LocalSkypeInstallation.action", "check" );
    assertEquals ( check.toString (), "APPLICATION", check.path ( "errorType" ).asText () );
    assertTrue ( check.toString (), check.toString ().contains ( "Skype" ) );
  }
}
