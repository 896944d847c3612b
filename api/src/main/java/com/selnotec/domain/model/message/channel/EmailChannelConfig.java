package com.selnotec.domain.model.message.channel;

import javax.xml.bind.annotation.XmlElement;

/**
 * The SMTP server of the channel EMAIL and the sender address; the recipients are e-mail
 * addresses.
 */
public class EmailChannelConfig
  extends MessageChannelConfig
{
  private static final long serialVersionUID = 1L;

  private String host;
  private Integer port;
  private boolean tls;
  private String username;
  private String password;
  private String from;

  public String getHost ()
  {
    return host;
  }

  public void setHost ( String host )
  {
    this.host = host;
  }

  /**
   * @return the SMTP port, null for 25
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
   * @return whether the connection must be switched to TLS (STARTTLS)
   */
  @XmlElement
  public boolean isTls ()
  {
    return tls;
  }

  public void setTls ( boolean tls )
  {
    this.tls = tls;
  }

  /**
   * @return the user name of the SMTP authentication, null for none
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
   * @return the sender address
   */
  public String getFrom ()
  {
    return from;
  }

  public void setFrom ( String from )
  {
    this.from = from;
  }
}
