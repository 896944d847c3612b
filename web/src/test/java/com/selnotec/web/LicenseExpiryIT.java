/*
 * Starts a test server per case, with licence settings keyed by TestContextInitializer constants,
 * and reads the JSON answers of login, navigation, About and Heartbeat; each server is stopped in
 * finally.
 */
package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Properties;

import org.junit.Test;

/**
 * An expired licence refuses the actions that check it, with its message; a perpetual licence
 * reminds of its software maintenance expiry.
 */
public class LicenseExpiryIT
{
  @Test
  public void expiredLicenceRefusesCheckedActions ()
    throws Exception
  {
    Properties settings = new Properties ();
    // An expiry of -1 days puts the licence expiry in the past, so even login is refused:
    // errorType APPLICATION, with the message and the licence exception class in the first errors
    // entry.
    settings.setProperty ( TestContextInitializer.INIT_PARAM_LICENSE_EXPIRY_DAYS, "-1" );
    TestServer server = TestServer.start ( "STANDARD", "H2", 0, settings );
    try
    {
      JsonNode refused = server.call ( "/security/Security.action", "login", "username", "admin", "password", "admin123" );
      assertEquals ( refused.toString (), "APPLICATION", refused.path ( "errorType" ).asText () );
      assertTrue ( refused.toString (), refused.path ( "errors" ).get ( 0 ).path ( "msg" ).asText ().startsWith ( "Your licence expired on " ) );
      assertEquals ( "com.selnotec.license.v1_0.LicenseException",
                     refused.path ( "errors" ).get ( 0 ).path ( "exceptionType" ).asText () );
      // A second checked action, called with no successful login behind it, is refused the same
      // way.
      JsonNode navigation = server.call ( "/customization/gui/NavigationPanel.action", "getDefinition" );
      assertEquals ( navigation.toString (), "APPLICATION", navigation.path ( "errorType" ).asText () );
    }
    finally
    {
      server.stop ();
    }
  }

  @Test
  public void perpetualLicenceShowsSoftwareMaintenanceExpiry ()
    throws Exception
  {
    Properties settings = new Properties ();
    settings.setProperty ( TestContextInitializer.INIT_PARAM_LICENSE_TYPE, "PERPETUAL" );
    // For a PERPETUAL licence the 10 days count toward software maintenance. The About text must
    // name 10 days and TEST-0001 and carry an alert marker, and the heartbeat reports 10 days.
    settings.setProperty ( TestContextInitializer.INIT_PARAM_LICENSE_EXPIRY_DAYS, "10" );
    TestServer server = TestServer.start ( "ENTERPRISE", "H2", 0, settings );
    try
    {
      JsonNode about = server.call ( "/About.action", "data" ).path ( "data" );
      assertEquals ( "PERPETUAL", about.path ( "licenseType" ).asText () );
      String expiryText = about.path ( "swMaintenanceExpiryText" ).asText ();
      assertTrue ( expiryText, expiryText.contains ( "10 days" ) && expiryText.contains ( "TEST-0001" ) );
      assertTrue ( expiryText, expiryText.contains ( "\"alert\"" ) );

      JsonNode license = server.call ( "/Heartbeat.action", "heartbeat" ).path ( "license" );
      assertEquals ( 10, license.path ( "swMaintenanceExpiresInDays" ).asInt () );
      // isMissingNode means the heartbeat sends no expiryDate field at all, as opposed to a null
      // one.
      assertTrue ( license.toString (), license.path ( "expiryDate" ).isMissingNode () );
    }
    finally
    {
      server.stop ();
    }
  }
}
