/*
 * Runs one TestServer for the whole class, started in start() and stopped in stop(), so every test
 * shares its database, work directory and saved settings, and whatever a test leaves behind is
 * seen by the tests after it. Tests that change the licence expiry threshold or the timestamp
 * format set them back to null at the end. Each test first opens a new session, either directly or
 * through login, then calls actions and reads the JSON replies with Jackson path lookups. A wrong
 * path yields a missing node rather than null, so it shows up as a failed comparison against an
 * empty text, zero or false. Some tests write files into the server's work directory before
 * calling, and one runs its own small HTTP server as the target of the image check.
 */
package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application's actions over HTTP through {@link TestServer}: about, heartbeat, locale, licence,
 * settings and client scripts, navigation panel, image check, log and SVG files, OEM and
 * customization files, audit trail. The test licence is a temporary one of 30 days with the OEM and
 * Customization features.
 */
public class ApplicationIT
{
  /**
   * Shared by every test of the class, so settings, files and audit entries written by one test
   * stay visible to the others.
   */
  private static TestServer server;

  @BeforeClass
  public static void start ()
    throws Exception
  {
    Properties settings = new Properties ();
    settings.setProperty ( TestContextInitializer.INIT_PARAM_GENERAL_FEATURES, "OEM,Customization" );
    // settingsSavedAndReadByClientScripts checks that no key starting with onestep. reaches the
    // client properties script, so this setting must stay out of it.
    settings.setProperty ( "onestep.jdbc.password", "sel&no<tec" );
    // The STANDARD edition is the one later reported as edition "Standard" by the licensed-product
    // script.
    server = TestServer.start ( "STANDARD", "H2", 0, settings );
  }

  @AfterClass
  public static void stop ()
    throws Exception
  {
    server.stop ();
  }

  /**
   * Asserts the nested result.result is SUCCESS, so a failed login stops the test here instead of
   * letting later calls run without a signed-in user.
   */
  private static void login ()
    throws Exception
  {
    server.newSession ();
    assertEquals ( "SUCCESS", server.call ( "/security/Security.action", "login", "username", "admin", "password",
                                            "admin123" ).path ( "result" ).path ( "result" ).asText () );
  }

  @Test
  public void aboutAndHeartbeatOfTemporaryLicence ()
    throws Exception
  {
    // No login here, so the heartbeat below reports an unauthenticated user.
    server.newSession ();
    JsonNode about = server.call ( "/About.action", "data" ).path ( "data" );
    assertEquals ( about.toString (), "TEMPORARY", about.path ( "licenseType" ).asText () );
    assertTrue ( about.toString (), about.path ( "licenseExpiryText" ).asText ().contains ( "in 30 days" ) );
    assertTrue ( about.toString (), about.path ( "licenseExpiryText" ).asText ().contains ( "no-alert" ) );
    // Only checks that the formatted build time starts with a four-digit year and a dash.
    assertTrue ( about.path ( "buildTimestamp" ).path ( "formatted" ).asText ().matches ( "\\d{4}-.*" ) );

    JsonNode heartbeat = server.call ( "/Heartbeat.action", "heartbeat" );
    assertEquals ( 30, heartbeat.path ( "license" ).path ( "expiresInDays" ).asInt () );
    assertFalse ( heartbeat.path ( "user" ).path ( "authenticated" ).asBoolean () );
    assertTrue ( heartbeat.path ( "system" ).path ( "availableTimeZones" ).size () > 100 );

    // a reminder once the licence expires within the threshold
    login ();
    // A threshold of 30 days covers the 30-day temporary licence, so the heartbeat after this call
    // carries the reminder as its first notification message.
    server.call ( "/config/ApplicationConfig.action", "saveChanges", "changes",
                  "{\"notifications.license.temporary.expiryThresholdInDays\":30}" );
    heartbeat = server.call ( "/Heartbeat.action", "heartbeat" );
    assertEquals ( "admin", heartbeat.path ( "user" ).path ( "userProfile" ).path ( "username" ).asText () );
    assertEquals ( heartbeat.toString (), "Your licence expires in 30 days.",
                   heartbeat.path ( "notificationMessages" ).get ( 0 ).path ( "text" ).asText () );
    // A null value drops the stored change, which removes the reminder for the tests that run
    // later.
    server.call ( "/config/ApplicationConfig.action", "saveChanges", "changes",
                  "{\"notifications.license.temporary.expiryThresholdInDays\":null}" );
  }

  @Test
  public void localesListSwitchAndRefusal ()
    throws Exception
  {
    server.newSession ();
    JsonNode locales = server.call ( "/locale/Locale.action", "locales" );
    // Three locales are offered, and de_DE is listed first.
    assertEquals ( 3, locales.path ( "totalCount" ).asInt () );
    assertEquals ( "de_DE", locales.path ( "data" ).get ( 0 ).path ( "id" ).asText () );

    assertTrue ( server.call ( "/locale/Locale.action", "switch", "newLocale", "de_DE" ).path ( "success" ).asBoolean () );
    // After the switch, the message script for the session returns the German caption for Cancel.
    assertTrue ( server.get ( "/js/JsMsg.action?_eventName=load" ).contains ( "\"Abbrechen\"" ) );
    // fr_FR is not among the offered locales, so the switch is refused with an APPLICATION error.
    assertEquals ( "APPLICATION", server.call ( "/locale/Locale.action", "switch", "newLocale", "fr_FR" )
      .path ( "errorType" ).asText () );
    // A fresh session falls back to the English captions, which shows the switched locale belonged
    // only to the previous session.
    server.newSession ();
    assertTrue ( server.get ( "/js/JsMsg.action?_eventName=load" ).contains ( "\"Cancel\"" ) );
  }

  @Test
  public void licenceInfoFeaturesAndTrees ()
    throws Exception
  {
    login ();
    String license = "/license/v1_0/License.action";
    assertEquals ( "TEST-0001", server.call ( license, "info" ).path ( "license" ).path ( "serialNumber" ).asText () );
    // An unlimited feature is reported as Integer.MAX_VALUE in the feature map, while the info
    // tree below shows the same limit as the text Unlimited.
    assertEquals ( Integer.MAX_VALUE, server.call ( license, "features", "featureSetId", "Quartz" )
      .path ( "features" ).path ( "MaxJobsPerScheduler" ).asInt () );

    // Index 1 relies on Quartz being the second feature set in the tree.
    JsonNode quartz = server.call ( license, "featuresInfoTree" ).path ( "children" ).get ( 1 );
    assertEquals ( "Quartz", quartz.path ( "name" ).asText () );
    assertEquals ( "Unlimited", quartz.path ( "children" ).get ( 0 ).path ( "value" ).asText () );

    JsonNode general = server.call ( license, "generalInfoTree" ).path ( "children" );
    assertTrue ( general.toString (), general.toString ().contains ( "Test Licensee" ) );
  }

  @Test
  public void settingsSavedAndReadByClientScripts ()
    throws Exception
  {
    login ();
    JsonNode saved = server.call ( "/config/ApplicationConfig.action", "saveChanges", "changes",
                                   "{\"timestampFormat\":\"dd.MM.yyyy HH:mm\"}" );
    assertEquals ( saved.toString (), "dd.MM.yyyy HH:mm", saved.path ( "data" ).path ( "timestampFormat" ).asText () );
    // The config script writes JSON with spaces around the colon, so the expected text must keep
    // that spacing.
    assertTrue ( server.get ( "/js/JsApplicationConfig.action?_eventName=load" )
                       .contains ( "\"timestampFormat\" : \"dd.MM.yyyy HH:mm\"" ) );
    assertTrue ( server.get ( "/js/JsConfig.action?_eventName=load" ).contains ( "dd.MM.yyyy HH:mm" ) );

    // a null value drops the change: the default applies again
    saved = server.call ( "/config/ApplicationConfig.action", "saveChanges", "changes", "{\"timestampFormat\":null}" );
    // After the change is dropped, the reply shows the default timestamp format again.
    assertEquals ( "yyyy-MM-dd HH:mm:ss", saved.path ( "data" ).path ( "timestampFormat" ).asText () );

    String properties = server.get ( "/js/JsProperties.action?_eventName=load" );
    assertTrue ( properties.contains ( "\"mode.debug\" : \"false\"" ) && !properties.contains ( "onestep." ) );
    assertTrue ( server.get ( "/js/util/license/JsLicensedProduct.action?_eventName=load" )
                       .contains ( "edition: \"Standard\"" ) );
    // Expects the feature PlannedJobExecutions to be enabled under this licence.
    assertTrue ( server.get ( "/js/util/license/JsLicensedProductFeatures.action?_eventName=load" )
                       .contains ( "\"PlannedJobExecutions\" : true" ) );
  }

  @Test
  public void navigationPanelAndCustomLinkRedirect ()
    throws Exception
  {
    // The definition file is written before login, so the navigation panel is read with the custom
    // tab already present.
    File customizationDir = new File ( server.getWorkDir (), "customization" );
    customizationDir.mkdirs ();
    Files.write ( new File ( customizationDir, "navigation-panel.xml" ).toPath (), ( "<navigationPanel><customTab " +
      "title=\"Own\"><linkNode id=\"own\" text=\"Own\"><link url=\"http://127.0.0.1:9/own?a=1\"/></linkNode>" +
      "</customTab></navigationPanel>" ).getBytes ( StandardCharsets.UTF_8 ) );

    login ();
    String action = "/customization/gui/NavigationPanel.action";
    JsonNode link = server.call ( action, "getDefinition" ).path ( "data" ).get ( 0 ).path ( "node" ).get ( 0 );
    // The client gets an action URL carrying the link id, not the configured target URL.
    assertEquals ( action + "?click=&linkId=own", link.path ( "link" ).path ( "url" ).asText () );

    String redirect = server.getRedirect ( action + "?click=&linkId=own" );
    // The redirect keeps the configured URL with its query a=1 and appends an st parameter of at
    // least 40 word or dash characters.
    assertTrue ( redirect, redirect.matches ( "http://127\\.0\\.0\\.1:9/own\\?a=1&st=[\\w-]{40,}" ) );
  }

  @Test
  public void imageCheckAndSavedLogAndSvgFiles ()
    throws Exception
  {
    // Port 0 lets the system choose a free port, which is read back through getAddress.
    HttpServer images = HttpServer.create ( new InetSocketAddress ( 0 ), 0 );
    images.createContext ( "/", exchange -> {
      // The content type depends only on the path extension, so the same server answers both as an
      // image and as plain text.
      exchange.getResponseHeaders ().set ( "Content-Type", exchange.getRequestURI ().getPath ().endsWith ( ".png" )
        ? "image/png" : "text/plain" );
      // A length of -1 sends the headers with no body.
      exchange.sendResponseHeaders ( 200, -1 );
      exchange.close ();
    } );
    images.start ();
    try
    {
      login ();
      // only hosts outside are checked: the image host is reached at an address of this machine that
      // is neither loopback nor internal, where it has one
      String outside = outsideAddress ();
      // The reachable check is skipped on machines with no such address. The loopback and
      // malformed cases below still run.
      if ( outside != null )
      {
        String base = "http://" + outside + ":" + images.getAddress ().getPort ();
        assertTrue ( server.call ( "/Image.action", "check", "url", base + "/a.png" ).path ( "success" ).asBoolean () );
        JsonNode text = server.call ( "/Image.action", "check", "url", base + "/a.txt" );
        // The text file fails even though the server answers 200, so the check rejects it because
        // of its content type.
        assertFalse ( text.path ( "success" ).asBoolean () );
        assertEquals ( 200, text.path ( "data" ).path ( "statusCode" ).asInt () );
      }
      // A loopback URL is refused as a validation error on the url field, before any image check
      // result is returned.
      JsonNode loopback = server.call ( "/Image.action", "check", "url", "http://127.0.0.1:" +
                                        images.getAddress ().getPort () + "/a.png" );
      assertEquals ( loopback.toString (), "url", loopback.path ( "errors" ).get ( 0 ).path ( "field" ).asText () );
      JsonNode malformed = server.call ( "/Image.action", "check", "url", "not-a-url" );
      assertEquals ( malformed.toString (), "url", malformed.path ( "errors" ).get ( 0 ).path ( "field" ).asText () );
    }
    finally
    {
      // stop(0) closes the image server without waiting for exchanges that are still open.
      images.stop ( 0 );
    }

    // The HTML log is turned into plain text: the br element becomes the platform line separator,
    // tags are dropped and &amp; becomes &.
    String handle = server.call ( "/SaveLog.action", "prepare", "htmlLogData", "one<br><b>two</b> &amp; three" )
                          .path ( "data" ).path ( "handle" ).asText ();
    assertEquals ( "one" + System.lineSeparator () + "two & three",
                   server.get ( "/SaveLog.action?_eventName=download&handle=" + handle ) );
    // A second download with the same handle returns an empty body, so each prepared log can be
    // fetched only once.
    assertEquals ( "", server.get ( "/SaveLog.action?_eventName=download&handle=" + handle ) );

    handle = server.call ( "/SaveSvg.action", "prepare", "svgData", "<svg/>" ).path ( "data" ).path ( "handle" ).asText ();
    // A handle prefixed with ../ returns an empty body, and the plain handle on the next line
    // still downloads, so the refused request did not use it up.
    assertEquals ( "", server.get ( "/SaveSvg.action?_eventName=download&handle=../" + handle ) );
    assertEquals ( "<svg/>", server.get ( "/SaveSvg.action?_eventName=download&handle=" + handle ) );
  }

  /**
   * Returns the first IPv4 address, in the order the JDK lists interfaces and their addresses,
   * that is neither loopback, site-local (the 10, 172.16 and 192.168 ranges) nor link-local.
   * Returns null when every address is private or local, as on most machines behind a router.
   */
  private static String outsideAddress ()
    throws SocketException
  {
    for ( NetworkInterface nic : Collections.list ( NetworkInterface.getNetworkInterfaces () ) )
    {
      for ( InetAddress address : Collections.list ( nic.getInetAddresses () ) )
      {
        if ( address instanceof Inet4Address && !address.isLoopbackAddress () && !address.isSiteLocalAddress () &&
             !address.isLinkLocalAddress () )
        {
          return address.getHostAddress ();
        }
      }
    }
    return null;
  }

  @Test
  public void oemAndCustomizationFilesServed ()
    throws Exception
  {
    // Files are written into the work directory of the running server, so they must be served
    // without a restart.
    File oemFile = new File ( server.getWorkDir (), "oem/css/brand.css" );
    oemFile.getParentFile ().mkdirs ();
    Files.write ( oemFile.toPath (), "oem".getBytes ( StandardCharsets.UTF_8 ) );
    File customFile = new File ( server.getWorkDir (), "customization/css/app.css" );
    customFile.getParentFile ().mkdirs ();
    Files.write ( customFile.toPath (), "custom".getBytes ( StandardCharsets.UTF_8 ) );

    // A request for /css/brand.css is answered from oem/css/brand.css in the work directory.
    assertEquals ( "oem", server.get ( "/css/brand.css" ) );
    // The /css folder itself is answered with a body containing 404, not with a listing.
    assertTrue ( "a folder of the OEM files is no file", server.get ( "/css" ).contains ( "404" ) );
    // The path /css/customizable/ maps to customization/css in the work directory.
    assertEquals ( "custom", server.get ( "/css/customizable/app.css" ) );
  }

  @Test
  public void auditTrailListsTheOperations ()
    throws Exception
  {
    login ();
    // Expects this settings change to be entry 0 of the list, with the changed key as its details.
    server.call ( "/config/ApplicationConfig.action", "saveChanges", "changes", "{\"smtp.port\":2525}" );
    // A start in 2000 makes the period cover every entry written during the run.
    String period = "{\"from\":\"2000-01-01T00:00:00\"}";

    JsonNode all = server.call ( "/audit/AuditTrail.action", "list", "fetchPeriod", period );
    assertEquals ( "APP_SETTINGS", all.path ( "data" ).get ( 0 ).path ( "category" ).asText () );
    assertEquals ( "[smtp.port]", all.path ( "data" ).get ( 0 ).path ( "details" ).asText () );

    JsonNode logins = server.call ( "/audit/AuditTrail.action", "listForUser", "userId", "1", "fetchPeriod", period,
                                    "filterQuery", "operation:LOGIN" );
    assertTrue ( logins.path ( "total" ).asInt () > 0 );
    // Every entry returned by the LOGIN filter must have the LOGIN operation, not just the first
    // one.
    for ( JsonNode entry : logins.path ( "data" ) )
    {
      assertEquals ( "LOGIN", entry.path ( "operation" ).asText () );
    }

    // A filter query that cannot be parsed comes back as an APPLICATION error rather than an empty
    // list.
    JsonNode bad = server.call ( "/audit/AuditTrail.action", "list", "fetchPeriod", period, "filterQuery", "(((" );
    assertEquals ( "APPLICATION", bad.path ( "errorType" ).asText () );
  }
}
