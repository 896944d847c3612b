package com.selnotec.core.ws;

import com.selnotec.domain.model.connection.Connection;
import com.selnotec.domain.model.connection.ConnectionFolder;
import com.selnotec.domain.model.connection.SchedulerConnection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A folder of the connection tree as the connection web service gives it: its folders and its
 * scheduler connections without the passwords of their JMX services.
 */
@XmlAccessorType ( XmlAccessType.FIELD )
public class ConnectionTreeFolder
{
  private Long id;
  private String name;
  private List<ConnectionTreeFolder> folder = new ArrayList<> ();
  private List<SchedulerConnection> connection = new ArrayList<> ();

  protected ConnectionTreeFolder ()
  {
  }

  /**
   * @param folder a folder with its tree loaded
   */
  public ConnectionTreeFolder ( ConnectionFolder folder )
  {
    this.id = folder.getId ();
    this.name = folder.getName ();
    for ( ConnectionFolder childFolder : folder.getChildrenFolder () )
    {
      this.folder.add ( new ConnectionTreeFolder ( childFolder ) );
    }
    for ( Connection childConnection : folder.getConnection () )
    {
      this.connection.add ( ConnectionService.withoutPassword ( (SchedulerConnection) childConnection ) );
    }
  }
}
