package com.selnotec.domain.model.message.channel;

/**
 * IM_AIM, IM_ICQ and IM_YAHOO: reached through an XMPP gateway (transport) of the XMPP server; the
 * recipients are the users of the other network.
 */
public class XmppGatewayChannelConfig
  extends XmppChannelConfig
{
  private static final long serialVersionUID = 1L;

  private String gateway;

  /**
   * @return the JID of the gateway, e.g. aim.example.org
   */
  public String getGateway ()
  {
    return gateway;
  }

  public void setGateway ( String gateway )
  {
    this.gateway = gateway;
  }
}
