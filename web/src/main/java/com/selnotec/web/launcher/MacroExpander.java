package com.selnotec.web.launcher;

import java.util.Map;

/**
 * Replaces ${key} macros in a text with the values of a map. Macros without a value stay as they
 * are. Uses the JDK only, so that it runs on the launcher side.
 */
public class MacroExpander
{
  private final Map<String, String> macros;

  public MacroExpander( Map<String, String> macros )
  {
    this.macros = macros;
  }

  public String expandMacros( String text )
  {
    String result = text;
    for ( Map.Entry<String, String> entry : macros.entrySet() )
    {
      result = result.replace( "${" + entry.getKey() + '}', entry.getValue() );
    }
    return result;
  }
}
