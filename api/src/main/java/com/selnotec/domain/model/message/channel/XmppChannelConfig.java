package com.selnotec.domain.model.message.channel;

/**
 * IM_XMPP and IM_GTALK: the XMPP server and the account the messages are sent from; the recipients
 * are JIDs.
 */
public class XmppChannelConfig
  extends MessageChannelConfig
{
  private static final long serialVersionUID = 1L;

  private String host;
  private Integer port;
  private String serviceName;
  private String username;
  private String password;

  public String getHost ()
  {
    return host;
  }

  public void setHost ( String host )
  {
    this.host = host;
  }

  /**
   * @return the port, null for 5222
   */
  public Integer getPort ()
  {
    return port;
  }

  public void setPort ( Integer port )
  {
    this.port = port;
  }

  /**
   * @return the XMPP domain of the account, null for the host
   */
  public String getServiceName ()
  {
    return serviceName;
  }

  public void setServiceName ( String serviceName )
  {
    this.serviceName = serviceName;
  }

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
}
