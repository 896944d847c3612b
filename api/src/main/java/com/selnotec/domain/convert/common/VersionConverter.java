package com.selnotec.domain.convert.common;

import com.selnotec.domain.model.common.Version;

/**
 * Converts {@link Version} to and from its major.minor.maintenance string form.
 */
public final class VersionConverter
{
  public static final VersionConverter INSTANCE = new VersionConverter ();

  private VersionConverter ()
  {
  }

  /**
   * @param value version string, e.g. 1.5.0
   * @return the version
   * @throws IllegalArgumentException if the value is not in the major.minor.maintenance form
   */
  public Version fromString ( String value )
  {
    String[] parts = value.trim ().split ( "\\." );
    if ( parts.length != 3 )
    {
      throw new IllegalArgumentException ( "Version expected in <major>.<minor>.<maintenance> format: " + value );
    }
    return new Version ( Integer.parseInt ( parts[0] ), Integer.parseInt ( parts[1] ), Integer.parseInt ( parts[2] ) );
  }

  public String toString ( Version version )
  {
    return version.getMajor () + "." + version.getMinor () + '.' + version.getMaintenance ();
  }
}
