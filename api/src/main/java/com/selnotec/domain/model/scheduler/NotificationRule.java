package com.selnotec.domain.model.scheduler;

import java.io.Serializable;

/**
 * A named rule that makes messages about scheduler events.
 */
public abstract class NotificationRule
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  /**
   * @return the name, unique among the rules of the same scope
   */
  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }
}
