/*
 * Holds a three-part version number and orders versions part by part. The no-argument constructor
 * gives 0.0.0, since int fields start at zero, and the setters change a part in place.
 */
package com.selnotec.domain.model.common;

import java.io.Serializable;

/**
 * Version of a product in the major.minor.maintenance form.
 */
public class Version
  implements Serializable, Comparable<Version>
{
  private static final long serialVersionUID = 1L;

  private int major;
  private int minor;
  private int maintenance;

  public Version ()
  {
  }

  public Version ( int major, int minor, int maintenance )
  {
    this.major = major;
    this.minor = minor;
    this.maintenance = maintenance;
  }

  public int getMajor ()
  {
    return major;
  }

  public void setMajor ( int major )
  {
    this.major = major;
  }

  public int getMinor ()
  {
    return minor;
  }

  public void setMinor ( int minor )
  {
    this.minor = minor;
  }

  public int getMaintenance ()
  {
    return maintenance;
  }

  public void setMaintenance ( int maintenance )
  {
    this.maintenance = maintenance;
  }

  @Override
  public int compareTo ( Version other )
  {
    // Compares numerically, so 2.10.0 sorts after 2.9.5, where a text comparison would put it
    // first; a null other throws NullPointerException.
    int diff = Integer.compare ( major, other.major );
    // A later part counts only when all earlier parts are equal: 1.2.9 against 1.3.0 is decided at
    // minor, 2 < 3, giving a negative value.
    diff = diff == 0 ? Integer.compare ( minor, other.minor ) : diff;
    return diff == 0 ? Integer.compare ( maintenance, other.maintenance ) : diff;
  }

  /**
   * @return the version as major.minor.maintenance, e.g. 2.1.7
   */
  @Override
  public String toString ()
  {
    return major + "." + minor + "." + maintenance;
  }
}
