/*
 * A serializable bean that names the host and its address as plain strings. Neither value is
 * parsed or validated here, and both are null until set.
 */
package com.selnotec.domain.model.deployment;

import java.io.Serializable;

/**
 * The host the application runs on.
 */
public class HostInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String address;

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public String getAddress ()
  {
    return address;
  }

  public void setAddress ( String address )
  {
    this.address = address;
  }
}
