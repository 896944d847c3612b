package com.selnotec.domain.model.common;

import java.io.Serializable;

/**
 * Version of a product in the major.minor.maintenance form.
 */
public class Version
  implements Serializable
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
}
