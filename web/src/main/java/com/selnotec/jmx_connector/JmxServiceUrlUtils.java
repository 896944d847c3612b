package com.selnotec.jmx_connector;

import com.selnotec.domain.model.jmx.JmxProtocol;
import com.selnotec.domain.model.jmx.RemoteJmxService;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.registry.Registry;

import javax.management.remote.JMXServiceURL;

/**
 * JMX service URLs: built from the protocol, host and port of a {@link RemoteJmxService} and taken
 * apart again. The RMI connector's address is that of its registry, in the /jndi/rmi://host:port
 * part of the URL.
 */
public final class JmxServiceUrlUtils
{
  private static final String JNDI_RMI_PREFIX = "/jndi/rmi://";

  private JmxServiceUrlUtils ()
  {
  }

  /**
   * @return the JMX service URL of the service; its service URL as it is when it has no protocol
   */
  public static String getServiceUrl ( RemoteJmxService remoteJmxService )
  {
    if ( remoteJmxService.getProtocol () == null )
    {
      return remoteJmxService.getServiceUrl ();
    }
    String address = remoteJmxService.getHost () + ':' + remoteJmxService.getPort ();
    switch ( remoteJmxService.getProtocol () )
    {
      case RMI:
        return "service:jmx:rmi://" + JNDI_RMI_PREFIX + address + "/jmxrmi";
      case JMXMP:
        return "service:jmx:jmxmp://" + address;
      case REMOTING_JMX:
        return "service:jmx:remoting-jmx://" + address;
      default:
        throw new IllegalArgumentException ( "Unsupported JMX protocol: " + remoteJmxService.getProtocol () );
    }
  }

  /**
   * @return the protocol of the service; of its service URL when it has none
   */
  public static JmxProtocol getProtocol ( RemoteJmxService remoteJmxService )
  {
    return remoteJmxService.getProtocol () != null ? remoteJmxService.getProtocol () :
      getProtocolFromServiceUrl ( remoteJmxService.getServiceUrl () );
  }

  /**
   * @return the host of the service; of its service URL when it has no protocol
   */
  public static String getHost ( RemoteJmxService remoteJmxService )
  {
    return remoteJmxService.getProtocol () != null ? remoteJmxService.getHost () :
      getHostFromServiceUrl ( remoteJmxService.getServiceUrl () );
  }

  /**
   * @return the port of the service; of its service URL when it has no protocol
   */
  public static Integer getPort ( RemoteJmxService remoteJmxService )
  {
    return remoteJmxService.getProtocol () != null ? remoteJmxService.getPort () :
      getPortFromServiceUrl ( remoteJmxService.getServiceUrl () );
  }

  /**
   * @return the protocol of the URL, null for a malformed URL or another protocol
   */
  public static JmxProtocol getProtocolFromServiceUrl ( String serviceUrl )
  {
    JMXServiceURL url = parse ( serviceUrl );
    if ( url == null )
    {
      return null;
    }
    switch ( url.getProtocol () )
    {
      case "rmi":
        return JmxProtocol.RMI;
      case "jmxmp":
        return JmxProtocol.JMXMP;
      case "remoting-jmx":
        return JmxProtocol.REMOTING_JMX;
      default:
        return null;
    }
  }

  /**
   * @return the host of the URL (of the RMI registry for a /jndi/rmi:// URL), null for a malformed
   *         URL or none
   */
  public static String getHostFromServiceUrl ( String serviceUrl )
  {
    JMXServiceURL url = parse ( serviceUrl );
    if ( url == null )
    {
      return null;
    }
    URI registry = getRmiRegistry ( url );
    String host = registry == null ? url.getHost () : registry.getHost ();
    return host == null || host.isEmpty () ? null : host;
  }

  /**
   * @return the port of the URL (of the RMI registry for a /jndi/rmi:// URL, its default port 1099
   *         if the URL names none), null for a malformed URL or none
   */
  public static Integer getPortFromServiceUrl ( String serviceUrl )
  {
    JMXServiceURL url = parse ( serviceUrl );
    if ( url == null )
    {
      return null;
    }
    URI registry = getRmiRegistry ( url );
    int port = registry == null ? url.getPort () : registry.getPort () < 0 ? Registry.REGISTRY_PORT : registry.getPort ();
    return port <= 0 ? null : port;
  }

  private static JMXServiceURL parse ( String serviceUrl )
  {
    if ( serviceUrl == null )
    {
      return null;
    }
    try
    {
      return new JMXServiceURL ( serviceUrl );
    }
    catch ( MalformedURLException e )
    {
      return null;
    }
  }

  /**
   * @return the rmi://host:port/... URI of the registry, null if the URL names none
   */
  private static URI getRmiRegistry ( JMXServiceURL url )
  {
    if ( !url.getURLPath ().startsWith ( JNDI_RMI_PREFIX ) )
    {
      return null;
    }
    try
    {
      return new URI ( url.getURLPath ().substring ( "/jndi/".length () ) );
    }
    catch ( URISyntaxException e )
    {
      return null;
    }
  }
}
