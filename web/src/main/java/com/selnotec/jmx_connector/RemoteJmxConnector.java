package com.selnotec.jmx_connector;

import com.selnotec.common.io.IOUtils;
import com.selnotec.common.text.StringUtils;
import com.selnotec.domain.model.jmx.Authentication;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.sun.jmx.remote.socket.SocketConnection;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.GenericConnector;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to the MBean server of a {@link RemoteJmxService}: over RMI (the JDK), JMXMP (the JMX
 * Remote optional package) or REMOTING-JMX (JBoss Remoting JMX), with the service's credentials and,
 * when the service is secure, over TLS (RMI: the registry over SSL, the connector as the server
 * exported it; JMXMP: the TLS profile).
 * <p>
 * A JMXMP connect to a port that does not answer its handshake ends after {@link #CONNECT_TIMEOUT};
 * RMI and REMOTING-JMX end by their own handshake timeouts (60 and 30 seconds). Once connected, calls
 * have no timeout.
 */
public final class RemoteJmxConnector
{
  private static final Logger log = LoggerFactory.getLogger ( RemoteJmxConnector.class );

  /**
   * How long (ms) a JMXMP connect may take, the TCP connection and the handshake.
   */
  private static final int CONNECT_TIMEOUT = 10 * 1000;

  private static final Timer CONNECT_TIMER = new Timer ( "JMXMP connect timeout", true );

  /**
   * Work done with the MBean server of a remote JMX service.
   */
  public interface Callback<T>
  {
    T doWithConnection ( MBeanServerConnection connection )
      throws Exception;
  }

  private RemoteJmxConnector ()
  {
  }

  /**
   * @return a connected connector; the caller closes it
   * @throws ConnectException whose message says "timed out" when a JMXMP service does not answer
   *         within {@link #CONNECT_TIMEOUT}
   */
  public static JMXConnector connect ( RemoteJmxService remoteJmxService )
    throws IOException
  {
    JMXServiceURL url = new JMXServiceURL ( JmxServiceUrlUtils.getServiceUrl ( remoteJmxService ) );
    Map<String, Object> environment = new HashMap<> ();
    Authentication authentication = remoteJmxService.getAuthentication ();
    boolean credentials = authentication != null && StringUtils.isNotBlank ( authentication.getUsername () );
    if ( credentials )
    {
      environment.put ( JMXConnector.CREDENTIALS,
                        new String[] { authentication.getUsername (), authentication.getPassword () } );
    }
    if ( "jmxmp".equals ( url.getProtocol () ) )
    {
      String profiles = ( remoteJmxService.isSecure () ? "TLS " : "" ) + ( credentials ? "SASL/PLAIN" : "" );
      if ( !profiles.isEmpty () )
      {
        environment.put ( "jmx.remote.profiles", profiles.trim () );
      }
      return connectJmxmp ( url, environment );
    }
    else if ( "rmi".equals ( url.getProtocol () ) && remoteJmxService.isSecure () )
    {
      environment.put ( "com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory () );
    }
    return JMXConnectorFactory.connect ( url, environment );
  }

  /**
   * Connects over a socket of its own, closed when the connect has not ended after
   * {@link #CONNECT_TIMEOUT}.
   */
  private static JMXConnector connectJmxmp ( JMXServiceURL url, Map<String, Object> environment )
    throws IOException
  {
    Socket socket = new Socket ();
    TimerTask timeout = new TimerTask ()
    {
      @Override
      public void run ()
      {
        IOUtils.close ( socket );
      }
    };
    CONNECT_TIMER.schedule ( timeout, CONNECT_TIMEOUT );
    try
    {
      socket.connect ( new InetSocketAddress ( url.getHost (), url.getPort () ) );
      environment.put ( GenericConnector.MESSAGE_CONNECTION, new SocketConnection ( socket ) );
      JMXConnector connector = JMXConnectorFactory.connect ( url, environment );
      if ( timeout.cancel () )
      {
        return connector;
      }
      connector.close ();
    }
    catch ( IOException | RuntimeException e )
    {
      // the timer had not run yet: the service answered with this failure
      if ( timeout.cancel () )
      {
        IOUtils.close ( socket );
        throw e;
      }
    }
    throw new ConnectException ( "Connection to " + url + " timed out after " + CONNECT_TIMEOUT + " ms" );
  }

  /**
   * Connects, runs the callback and closes the connection.
   *
   * @return what the callback returned
   * @throws RuntimeException the callback's runtime exceptions as they are, other failures with
   *         the JMX exception as cause
   */
  public static <T> T execute ( RemoteJmxService remoteJmxService, Callback<T> callback )
  {
    JMXConnector connector = null;
    try
    {
      connector = connect ( remoteJmxService );
      return callback.doWithConnection ( connector.getMBeanServerConnection () );
    }
    catch ( RuntimeException e )
    {
      throw e;
    }
    catch ( Exception e )
    {
      throw new RuntimeException ( "JMX operation failed at: " + JmxServiceUrlUtils.getServiceUrl ( remoteJmxService ),
                                   e );
    }
    finally
    {
      if ( connector != null )
      {
        try
        {
          connector.close ();
        }
        catch ( IOException e )
        {
          log.debug ( "Error closing the JMX connection to: {}", JmxServiceUrlUtils.getServiceUrl ( remoteJmxService ),
                      e );
        }
      }
    }
  }

  /**
   * @return the values of the MBean's attributes by name; an attribute that cannot be read is left
   *         out
   */
  public static Map<String, Object> getAttributes ( MBeanServerConnection connection, ObjectName objectName,
    String... attributeNames )
    throws JMException, IOException
  {
    Map<String, Object> attributes = new HashMap<> ();
    for ( Attribute attribute : connection.getAttributes ( objectName, attributeNames ).asList () )
    {
      attributes.put ( attribute.getName (), attribute.getValue () );
    }
    return attributes;
  }
}
