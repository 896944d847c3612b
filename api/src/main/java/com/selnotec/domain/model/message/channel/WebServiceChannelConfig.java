package com.selnotec.domain.model.message.channel;

import javax.xml.bind.annotation.XmlElement;

/**
 * WEB_SERVICE: the SOAP endpoint the messages are sent to, the timeouts and the credentials,
 * given as HTTP basic authentication or as a WS-Security UsernameToken.
 */
public class WebServiceChannelConfig
  extends MessageChannelConfig
{
  private static final long serialVersionUID = 1L;

  private String endpointUrl;
  private Long connectTimeout;
  private Long soTimeout;
  private String username;
  private String password;
  private boolean usernameToken;

  public String getEndpointUrl ()
  {
    return endpointUrl;
  }

  public void setEndpointUrl ( String endpointUrl )
  {
    this.endpointUrl = endpointUrl;
  }

  /**
   * @return the connect timeout in seconds, null for the default
   */
  public Long getConnectTimeout ()
  {
    return connectTimeout;
  }

  public void setConnectTimeout ( Long connectTimeout )
  {
    this.connectTimeout = connectTimeout;
  }

  /**
   * @return the timeout of reading the response in seconds, null for the default
   */
  public Long getSoTimeout ()
  {
    return soTimeout;
  }

  public void setSoTimeout ( Long soTimeout )
  {
    this.soTimeout = soTimeout;
  }

  /**
   * @return the user name, null for no credentials
   */
  public String getUsername ()
  {
    return username;
  }

  public void setUsername ( String username )
  {
    this.username = username;
  }

  public String getPassword ()
  {
    return password;
  }

  public void setPassword ( String password )
  {
    this.password = password;
  }

  /**
   * @return whether the credentials are sent as a WS-Security UsernameToken rather than by HTTP
   *         basic authentication
   */
  @XmlElement
  public boolean isUsernameToken ()
  {
    return usernameToken;
  }

  public void setUsernameToken ( boolean usernameToken )
  {
    this.usernameToken = usernameToken;
  }
}
