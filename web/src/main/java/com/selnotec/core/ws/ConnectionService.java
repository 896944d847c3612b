package com.selnotec.core.ws;

import com.selnotec.domain.model.connection.SchedulerConnection;

import java.util.Locale;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The connection web service: the connection tree and the scheduler connections, without the
 * passwords of their JMX services. Licence feature General/ConnectionService.
 */
@WebService ( serviceName = "ConnectionService" )
public class ConnectionService
  extends AbstractEndpoint
{
  /**
   * @return the root folder with the whole tree of folders and connections
   */
  public ConnectionTreeFolder getConnectionTree ()
  {
    checkLicensed ( "General", "ConnectionService" );
    return new ConnectionTreeFolder ( getConnectionManagementService ().getRootTree ( Locale.ENGLISH ) );
  }

  /**
   * @return the connection with its configuration values
   */
  public SchedulerConnection getConnection ( @WebParam ( name = "connectionId" ) Long connectionId )
  {
    checkLicensed ( "General", "ConnectionService" );
    return withoutPassword ( getSchedulerConnection ( connectionId ) );
  }

  /**
   * Drops the password of the connection's JMX service, for every answer that hands a stored
   * connection out. The connection management service reads the connections afresh for every
   * call, so its objects are changed in place.
   */
  public static SchedulerConnection withoutPassword ( SchedulerConnection connection )
  {
    if ( connection.getRemoteJmxService () != null && connection.getRemoteJmxService ().getAuthentication () != null )
    {
      connection.getRemoteJmxService ().getAuthentication ().setPassword ( null );
    }
    return connection;
  }
}
