/*
 * Holds the name of a job group; inside a job detail's JSON it appears as an object such as
 * {"name": "examples"}.
 */
package com.selnotec.domain.model.scheduler.quartz;

import java.io.Serializable;

/**
 * A job group of a Quartz scheduler.
 */
public class QuartzJobGroup
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;

  /**
   * Leaves the name null until setName is called.
   */
  public QuartzJobGroup ()
  {
  }

  public QuartzJobGroup ( String name )
  {
    this.name = name;
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }
}
