package com.selnotec.core.agent;

import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.domain.model.connection.Connection;
import com.selnotec.domain.model.connection.ConnectionFolder;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.jmx_connector.RemoteJmxConnector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the notifications of the agent MBean com.selnotec.agent:type=Agent in the JVM of each
 * scheduler connection and hands those about the connection's scheduler to the handler of their
 * type. A daemon thread keeps one JMX connection open per scheduler connection: every few seconds
 * it subscribes the connections that are new, changed or whose subscription was lost (a restart of
 * either side), and drops those deleted. Notifications sent while no subscription stands are lost.
 */
public class AgentNotificationCollector
{
  private static final Logger log = LoggerFactory.getLogger ( AgentNotificationCollector.class );

  private static final ObjectName AGENT_OBJECT_NAME = toObjectName ( "com.selnotec.agent:type=Agent" );

  /**
   * Milliseconds between two checks of the subscriptions.
   */
  private static final long CHECK_INTERVAL = 5000;

  /**
   * The JMX connection listening to the agent for a scheduler connection.
   */
  private static class Subscription
  {
    private final SchedulerConnection connection;
    private final JMXConnector connector;

    /**
     * The id of the JMX connection when subscribed; another id means that the JMX client
     * reconnected on its own, and the subscription is made anew
     */
    private final String jmxConnectionId;

    Subscription ( SchedulerConnection connection, JMXConnector connector, String jmxConnectionId )
    {
      this.connection = connection;
      this.connector = connector;
      this.jmxConnectionId = jmxConnectionId;
    }
  }

  private IConnectionManagementService connectionManagementService;
  private Map<String, List<IAgentNotificationHandler>> handlers;

  /**
   * The subscriptions by connection id; used by the thread only.
   */
  private final Map<Long, Subscription> subscriptions = new HashMap<> ();

  private volatile boolean running;
  private Thread thread;

  public void setConnectionManagementService ( IConnectionManagementService connectionManagementService )
  {
    this.connectionManagementService = connectionManagementService;
  }

  /**
   * @param handlers the handlers by notification type, called in turn; notifications of other types
   *        are not received
   */
  public void setHandlers ( Map<String, List<IAgentNotificationHandler>> handlers )
  {
    this.handlers = handlers;
  }

  public void start ()
  {
    running = true;
    thread = new Thread ( this::run, "AgentNotificationCollector" );
    thread.setDaemon ( true );
    thread.start ();
  }

  /**
   * Stops the thread, which closes the JMX connections.
   */
  public void stop ()
    throws InterruptedException
  {
    running = false;
    thread.interrupt ();
    thread.join ( CHECK_INTERVAL );
  }

  private void run ()
  {
    while ( running )
    {
      try
      {
        checkSubscriptions ();
      }
      catch ( RuntimeException e )
      {
        log.error ( "Error checking the subscriptions to the agent notifications", e );
      }
      try
      {
        Thread.sleep ( CHECK_INTERVAL );
      }
      catch ( InterruptedException e )
      {
        break;
      }
    }
    for ( Subscription subscription : subscriptions.values () )
    {
      close ( subscription.connector );
    }
    subscriptions.clear ();
  }

  private void checkSubscriptions ()
  {
    Map<Long, SchedulerConnection> connections = new HashMap<> ();
    collectConnections ( connectionManagementService.getRootTree ( Locale.getDefault () ), connections );

    for ( Iterator<Subscription> it = subscriptions.values ().iterator (); it.hasNext (); )
    {
      Subscription subscription = it.next ();
      SchedulerConnection connection = connections.get ( subscription.connection.getId () );
      boolean changed = connection == null ||
        !Objects.equals ( connection.getRemoteJmxService (), subscription.connection.getRemoteJmxService () ) ||
        !Objects.equals ( connection.getSchedulerObjectName (), subscription.connection.getSchedulerObjectName () );
      if ( changed || !isAlive ( subscription ) )
      {
        if ( !changed )
        {
          log.info ( "Lost the agent notifications of connection {}", subscription.connection.getId () );
        }
        close ( subscription.connector );
        it.remove ();
      }
    }

    for ( SchedulerConnection connection : connections.values () )
    {
      if ( running && !subscriptions.containsKey ( connection.getId () ) )
      {
        Subscription subscription = subscribe ( connection );
        if ( subscription != null )
        {
          subscriptions.put ( connection.getId (), subscription );
        }
      }
    }
  }

  private static void collectConnections ( ConnectionFolder folder, Map<Long, SchedulerConnection> connections )
  {
    for ( Connection connection : folder.getConnection () )
    {
      connections.put ( connection.getId (), (SchedulerConnection) connection );
    }
    for ( ConnectionFolder childFolder : folder.getChildrenFolder () )
    {
      collectConnections ( childFolder, connections );
    }
  }

  /**
   * @return the subscription, null if the agent cannot be reached now
   */
  private Subscription subscribe ( SchedulerConnection connection )
  {
    JMXConnector connector = null;
    try
    {
      ObjectName schedulerObjectName = new ObjectName ( connection.getSchedulerObjectName () );
      NotificationFilterSupport filter = new NotificationFilterSupport ();
      for ( String type : handlers.keySet () )
      {
        filter.enableType ( type );
      }
      connector = RemoteJmxConnector.connect ( connection.getRemoteJmxService () );
      connector.getMBeanServerConnection ().addNotificationListener (
        AGENT_OBJECT_NAME, ( notification, handback ) -> dispatch ( connection, schedulerObjectName, notification ),
        filter, null );
      log.info ( "Listening to the agent notifications of connection {}", connection.getId () );
      return new Subscription ( connection, connector, connector.getConnectionId () );
    }
    catch ( Exception e )
    {
      // e.g. the JVM is down, the credentials are refused or no agent is registered yet
      log.debug ( "Cannot listen to the agent notifications of connection {}: {}", connection.getId (), e.toString () );
      close ( connector );
      return null;
    }
  }

  private static boolean isAlive ( Subscription subscription )
  {
    try
    {
      return subscription.jmxConnectionId.equals ( subscription.connector.getConnectionId () ) &&
        subscription.connector.getMBeanServerConnection ().isRegistered ( AGENT_OBJECT_NAME );
    }
    catch ( IOException e )
    {
      return false;
    }
  }

  /**
   * Hands a notification about the connection's scheduler to the handlers of its type.
   */
  @SuppressWarnings ( "unchecked" )
  private void dispatch ( SchedulerConnection connection, ObjectName schedulerObjectName, Notification notification )
  {
    List<IAgentNotificationHandler> typeHandlers = handlers.get ( notification.getType () );
    if ( typeHandlers == null || !( notification.getUserData () instanceof Map ) )
    {
      return;
    }
    Map<String, Object> data = (Map<String, Object>) notification.getUserData ();
    for ( IAgentNotificationHandler handler : typeHandlers )
    {
      // each handler in turn, so that one failing handler does not keep the event from the others
      try
      {
        if ( schedulerObjectName.equals ( new ObjectName ( (String) data.get ( "schedObjectName" ) ) ) )
        {
          handler.handleNotification ( connection, data );
        }
      }
      catch ( Exception e )
      {
        log.error ( "Error handling the agent notification " + notification.getType () + " #" +
          notification.getSequenceNumber () + " of connection " + connection.getId (), e );
      }
    }
  }

  private static void close ( JMXConnector connector )
  {
    if ( connector != null )
    {
      try
      {
        connector.close ();
      }
      catch ( IOException e )
      {
        log.debug ( "Error closing a JMX connection to an agent", e );
      }
    }
  }

  private static ObjectName toObjectName ( String name )
  {
    try
    {
      return new ObjectName ( name );
    }
    catch ( MalformedObjectNameException e )
    {
      throw new IllegalArgumentException ( e );
    }
  }
}
