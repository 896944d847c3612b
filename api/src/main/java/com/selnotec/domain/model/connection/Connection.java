/*
 * Holds the fields every connection has: the id, the name and the creation and update times.
 * SchedulerConnection extends it with the scheduler details, and since the class is abstract only
 * subclasses can be built.
 */
package com.selnotec.domain.model.connection;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A connection of the connection tree: a named entry in a connection folder.
 */
public abstract class Connection
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private Calendar createdAt;
  private Calendar updatedAt;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  /**
   * Returns the stored Calendar itself, not a copy, so changing it changes this connection.
   */
  public Calendar getCreatedAt ()
  {
    return createdAt;
  }

  public void setCreatedAt ( Calendar createdAt )
  {
    this.createdAt = createdAt;
  }

  public Calendar getUpdatedAt ()
  {
    return updatedAt;
  }

  public void setUpdatedAt ( Calendar updatedAt )
  {
    this.updatedAt = updatedAt;
  }
}
