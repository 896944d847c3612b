/*
 * A serializable bean that describes the operating system by name, version and architecture. Each
 * is a string stored as given and null until set, so an instance may be only partly filled.
 */
package com.selnotec.domain.model.deployment;

import java.io.Serializable;

/**
 * The operating system.
 */
public class OsInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String version;
  private String arch;

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public String getVersion ()
  {
    return version;
  }

  public void setVersion ( String version )
  {
    this.version = version;
  }

  public String getArch ()
  {
    return arch;
  }

  public void setArch ( String arch )
  {
    this.arch = arch;
  }
}
