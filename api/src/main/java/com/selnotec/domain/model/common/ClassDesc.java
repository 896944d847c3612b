package com.selnotec.domain.model.common;

import java.io.Serializable;

/**
 * A class found on the class path of another JVM: its name and the jar or directory it was found in.
 */
public class ClassDesc
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String className;
  private String location;

  public ClassDesc ()
  {
  }

  public ClassDesc ( String className, String location )
  {
    this.className = className;
    this.location = location;
  }

  public String getClassName ()
  {
    return className;
  }

  public void setClassName ( String className )
  {
    this.className = className;
  }

  /**
   * @return the jar or directory holding the class, null when unknown
   */
  public String getLocation ()
  {
    return location;
  }

  public void setLocation ( String location )
  {
    this.location = location;
  }
}
