/*
 * A serializable bean that holds the database's name and version as strings. Neither is checked,
 * and each stays null until it is set.
 */
package com.selnotec.domain.model.deployment;

import java.io.Serializable;

/**
 * The database.
 */
public class DatabaseInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String version;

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
}
