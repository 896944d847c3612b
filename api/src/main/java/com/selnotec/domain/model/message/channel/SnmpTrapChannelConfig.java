package com.selnotec.domain.model.message.channel;

/**
 * The settings of the SNMP trap channels: the manager the traps are sent to, the OID of the trap
 * (the enterprise OID of a version 1 trap, the value of snmpTrapOID.0 of a later one) and the OID
 * of the variable binding that carries the message text.
 */
public abstract class SnmpTrapChannelConfig
  extends MessageChannelConfig
{
  private static final long serialVersionUID = 1L;

  private String host;
  private Integer port;
  private String trapOid;
  private String messageOid;

  public String getHost ()
  {
    return host;
  }

  public void setHost ( String host )
  {
    this.host = host;
  }

  /**
   * @return the UDP port, null for 162
   */
  public Integer getPort ()
  {
    return port;
  }

  public void setPort ( Integer port )
  {
    this.port = port;
  }

  public String getTrapOid ()
  {
    return trapOid;
  }

  public void setTrapOid ( String trapOid )
  {
    this.trapOid = trapOid;
  }

  public String getMessageOid ()
  {
    return messageOid;
  }

  public void setMessageOid ( String messageOid )
  {
    this.messageOid = messageOid;
  }
}
