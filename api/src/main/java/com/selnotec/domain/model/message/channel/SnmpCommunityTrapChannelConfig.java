package com.selnotec.domain.model.message.channel;

/**
 * SNMPV1_TRAP and SNMPV2C_TRAP: traps sent with a community.
 */
public class SnmpCommunityTrapChannelConfig
  extends SnmpTrapChannelConfig
{
  private static final long serialVersionUID = 1L;

  private String community;

  public String getCommunity ()
  {
    return community;
  }

  public void setCommunity ( String community )
  {
    this.community = community;
  }
}
