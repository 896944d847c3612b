package com.selnotec.domain.model.message.channel;

/**
 * SNMPV3_TRAP: traps sent by a user of the user-based security model. The protocols are named as
 * SNMP4J names them (authentication MD5, SHA, SHA224, SHA256, SHA384, SHA512; privacy DES, 3DES,
 * AES128, AES192, AES256); a null protocol means none (noAuthNoPriv, authNoPriv).
 */
public class SnmpV3TrapChannelConfig
  extends SnmpTrapChannelConfig
{
  private static final long serialVersionUID = 1L;

  private String securityName;
  private String authProtocol;
  private String authPassphrase;
  private String privProtocol;
  private String privPassphrase;
  private String engineId;

  public String getSecurityName ()
  {
    return securityName;
  }

  public void setSecurityName ( String securityName )
  {
    this.securityName = securityName;
  }

  public String getAuthProtocol ()
  {
    return authProtocol;
  }

  public void setAuthProtocol ( String authProtocol )
  {
    this.authProtocol = authProtocol;
  }

  public String getAuthPassphrase ()
  {
    return authPassphrase;
  }

  public void setAuthPassphrase ( String authPassphrase )
  {
    this.authPassphrase = authPassphrase;
  }

  public String getPrivProtocol ()
  {
    return privProtocol;
  }

  public void setPrivProtocol ( String privProtocol )
  {
    this.privProtocol = privProtocol;
  }

  public String getPrivPassphrase ()
  {
    return privPassphrase;
  }

  public void setPrivPassphrase ( String privPassphrase )
  {
    this.privPassphrase = privPassphrase;
  }

  /**
   * @return the engine id of the sender in hex, as the manager knows the user by; null for one the
   *         sender makes
   */
  public String getEngineId ()
  {
    return engineId;
  }

  public void setEngineId ( String engineId )
  {
    this.engineId = engineId;
  }
}
