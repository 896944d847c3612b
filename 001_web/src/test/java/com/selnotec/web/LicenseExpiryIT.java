package com.selnotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Properties;

import org.junit.Test;

/**
 * An expired licence refuses the actions that check it, with its message.
 */
public class LicenseExpiryIT
{
  @Test
  public void expiredLicenceRefusesCheckedActions ()
    throws Exception
  {
    Properties settings = new Properties ();
    settings.setProperty ( TestContextInitializer.INIT_PARAM_LICENSE_EXPIRY_DAYS, "-1" );
    TestServer server = TestServer.start ( "STANDARD", "H2", 0, settings );
    try
    {
      JsonNode refused = server.call ( "/security/Security.action", "login", "username", "admin", "password", "admin123" );
      assertEquals ( refused.toString (), "APPLICATION", refused.path ( "errorType" ).asText () );
      assertTrue ( refused.toString (), refused.path ( "errors" ).get ( 0 ).path ( "msg" ).asText ().startsWith ( "Your licence expired on " ) );
      assertEquals ( "com.selnotec.license.v1_0.LicenseException",
                     refused.path ( "errors" ).get ( 0 ).path ( "exceptionType" ).asText () );
    }
    finally
    {
      server.stop ();
    }
  }
}
