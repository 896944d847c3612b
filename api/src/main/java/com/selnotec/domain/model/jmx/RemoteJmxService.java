package com.selnotec.domain.model.jmx;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * A JMX service of another JVM: given by protocol, host and port, or, when the protocol is null, by
 * a JMX service URL. The authentication is null for a service without credentials.
 */
public class RemoteJmxService
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private JmxProtocol protocol;
  private String host;
  private Integer port;
  private String serviceUrl;
  private boolean secure;
  private Authentication authentication;

  public JmxProtocol getProtocol ()
  {
    return protocol;
  }

  public void setProtocol ( JmxProtocol protocol )
  {
    this.protocol = protocol;
  }

  public String getHost ()
  {
    return host;
  }

  public void setHost ( String host )
  {
    this.host = host;
  }

  public Integer getPort ()
  {
    return port;
  }

  public void setPort ( Integer port )
  {
    this.port = port;
  }

  public String getServiceUrl ()
  {
    return serviceUrl;
  }

  public void setServiceUrl ( String serviceUrl )
  {
    this.serviceUrl = serviceUrl;
  }

  /**
   * @return whether the connection is made over TLS
   */
  @XmlElement
  public boolean isSecure ()
  {
    return secure;
  }

  public void setSecure ( boolean secure )
  {
    this.secure = secure;
  }

  public Authentication getAuthentication ()
  {
    return authentication;
  }

  public void setAuthentication ( Authentication authentication )
  {
    this.authentication = authentication;
  }

  @Override
  public boolean equals ( Object o )
  {
    if ( !( o instanceof RemoteJmxService ) )
    {
      return false;
    }
    RemoteJmxService other = (RemoteJmxService) o;
    return protocol == other.protocol && Objects.equals ( host, other.host ) && Objects.equals ( port, other.port ) &&
           Objects.equals ( serviceUrl, other.serviceUrl ) && secure == other.secure &&
           Objects.equals ( authentication, other.authentication );
  }

  @Override
  public int hashCode ()
  {
    return Objects.hash ( protocol, host, port, serviceUrl, secure, authentication );
  }
}
