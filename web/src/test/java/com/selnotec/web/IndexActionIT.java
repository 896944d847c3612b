/*
 * Starts a separate test server for each test, with its own edition and settings, and checks the
 * HTML that /Index.action renders; try/finally stops the server even when an assertion fails.
 */
package com.selnotec.web;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * The index page, behind the licence check through {@link TestServer}.
 */
public class IndexActionIT
{
  @Test
  public void indexPageShowsTitleHeadCodeAndLocaleScript ()
    throws Exception
  {
    Properties settings = new Properties ();
    // The custom head code must appear verbatim in the rendered page.
    settings.setProperty ( "html.customHeadCode", "<meta name=\"test-head\" content=\"1\">" );
    TestServer server = TestServer.start ( "STANDARD", "H2", 0, settings );
    try
    {
      String page = server.get ( "/Index.action" );
      // The page title must carry the product name and version.
      assertTrue ( page, page.contains ( "<title>SelnoTec v1.5.0</title>" ) );
      assertTrue ( page, page.contains ( "<meta name=\"test-head\" content=\"1\">" ) );
      assertTrue ( page, page.contains ( "src=\"/js/extjs/classic/locale/locale-en.js\"" ) );
    }
    finally
    {
      server.stop ();
    }
  }

  @Test
  public void debugModeUsesDebugLocaleScript ()
    throws Exception
  {
    Properties settings = new Properties ();
    // mode.debug switches the locale script to its -debug variant.
    settings.setProperty ( "mode.debug", "true" );
    TestServer server = TestServer.start ( "LITE", "H2", 0, settings );
    try
    {
      String page = server.get ( "/Index.action" );
      assertTrue ( page, page.contains ( "src=\"/js/extjs/classic/locale/locale-en-debug.js\"" ) );
    }
    finally
    {
      server.stop ();
    }
  }
}
