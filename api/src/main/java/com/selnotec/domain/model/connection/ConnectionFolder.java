package com.selnotec.domain.model.connection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the connection tree with its child folders and connections (filled where a tree is
 * loaded).
 */
public class ConnectionFolder
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private final List<ConnectionFolder> childrenFolder = new ArrayList<> ();
  private final List<Connection> connection = new ArrayList<> ();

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

  public List<ConnectionFolder> getChildrenFolder ()
  {
    return childrenFolder;
  }

  public List<Connection> getConnection ()
  {
    return connection;
  }
}
