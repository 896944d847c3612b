package com.selnotec.license.v1_0;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of the licensed product, "major.minor.maintenance".
 */
public class ProductVersion
{
  private static final Pattern PATTERN = Pattern.compile( "(\\d+)\\.(\\d+)\\.(\\d+)" );

  private final int major;
  private final int minor;
  private final int maintenance;

  /**
   * Parses a version.
   *
   * @param version the version as "major.minor.maintenance", e.g. "1.5.0".
   * @throws IllegalArgumentException if the text is not in that form.
   */
  public ProductVersion( String version )
  {
    Matcher m = PATTERN.matcher( version );
    if ( !m.matches() )
    {
      throw new IllegalArgumentException( "Invalid product version: " + version );
    }
    major = Integer.parseInt( m.group( 1 ) );
    minor = Integer.parseInt( m.group( 2 ) );
    maintenance = Integer.parseInt( m.group( 3 ) );
  }

  /**
   * @return the major version number.
   */
  public int getMajor()
  {
    return major;
  }

  /**
   * @return the minor version number.
   */
  public int getMinor()
  {
    return minor;
  }

  /**
   * @return the maintenance version number.
   */
  public int getMaintenance()
  {
    return maintenance;
  }

  /**
   * @return the version as "major.minor.maintenance".
   */
  @Override
  public String toString()
  {
    return major + "." + minor + "." + maintenance;
  }
}
