package com.selnotec.domain.model.message.channel;

/**
 * The ways a message can be sent. The name of a constant is also the CSS icon class of the
 * profiles of the channel in the client.
 */
public enum MessageChannel
{
  EMAIL,
  SMS_CLICKATELL_CENTRAL,
  SMS_CLICKATELL_PLATFORM,
  SMS_CLOCKWORK,
  SMS_NEXMO,
  SMS_FENLERIX,
  SMS_TWILIO,
  IM_AIM,
  IM_GTALK,
  IM_ICQ,
  IM_XMPP,
  IM_YAHOO,
  IM_SKYPE,
  COLLABORATION_HIPCHAT,
  COLLABORATION_SLACK,
  SNMPV1_TRAP,
  SNMPV2C_TRAP,
  SNMPV3_TRAP,
  WEB_SERVICE
}
