/*
 * Binds a profile's id and name to one channel constant and to the config object for that channel.
 * When JSON is read, the channel value picks the config subclass that Jackson builds. The setters
 * take the channel and the config separately, so nothing here checks that they match. Equality
 * rests on the id alone.
 */
package com.selnotec.domain.model.message.channel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named message channel with its settings. In its JSON form the channel also names the class of
 * the config: {"name": "Ops mail", "channel": "EMAIL", "channelConfig": {"host": ...}}.
 */
public class MessageChannelProfile
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private MessageChannel channel;
  private MessageChannelConfig channelConfig;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public MessageChannel getChannel ()
  {
    return channel;
  }

  public void setChannel ( MessageChannel channel )
  {
    this.channel = channel;
  }

  /**
   * Jackson reads the type id from the sibling channel property and matches it by name, and
   * visible = true lets that property fill the channel field as well. Several channels share one
   * class: IM_AIM, IM_ICQ and IM_YAHOO map to XmppGatewayChannelConfig, IM_GTALK and IM_XMPP map
   * to XmppChannelConfig, and SNMPV1_TRAP and SNMPV2C_TRAP map to SnmpCommunityTrapChannelConfig.
   * A channel added to the enum needs an entry here, or Jackson has no subtype for its name.
   */
  @JsonTypeInfo ( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "channel",
                  visible = true )
  @JsonSubTypes ( { @JsonSubTypes.Type ( value = EmailChannelConfig.class, name = "EMAIL" ),
                    @JsonSubTypes.Type ( value = ClickatellCentralChannelConfig.class,
                                         name = "SMS_CLICKATELL_CENTRAL" ),
                    @JsonSubTypes.Type ( value = ClickatellPlatformChannelConfig.class,
                                         name = "SMS_CLICKATELL_PLATFORM" ),
                    @JsonSubTypes.Type ( value = ClockworkChannelConfig.class, name = "SMS_CLOCKWORK" ),
                    @JsonSubTypes.Type ( value = NexmoChannelConfig.class, name = "SMS_NEXMO" ),
                    @JsonSubTypes.Type ( value = FenlerixChannelConfig.class, name = "SMS_FENLERIX" ),
                    @JsonSubTypes.Type ( value = TwilioChannelConfig.class, name = "SMS_TWILIO" ),
                    @JsonSubTypes.Type ( value = XmppGatewayChannelConfig.class, name = "IM_AIM" ),
                    @JsonSubTypes.Type ( value = XmppChannelConfig.class, name = "IM_GTALK" ),
                    @JsonSubTypes.Type ( value = XmppGatewayChannelConfig.class, name = "IM_ICQ" ),
                    @JsonSubTypes.Type ( value = XmppChannelConfig.class, name = "IM_XMPP" ),
                    @JsonSubTypes.Type ( value = XmppGatewayChannelConfig.class, name = "IM_YAHOO" ),
                    @JsonSubTypes.Type ( value = SkypeChannelConfig.class, name = "IM_SKYPE" ),
                    @JsonSubTypes.Type ( value = HipChatChannelConfig.class, name = "COLLABORATION_HIPCHAT" ),
                    @JsonSubTypes.Type ( value = SlackChannelConfig.class, name = "COLLABORATION_SLACK" ),
                    @JsonSubTypes.Type ( value = SnmpCommunityTrapChannelConfig.class, name = "SNMPV1_TRAP" ),
                    @JsonSubTypes.Type ( value = SnmpCommunityTrapChannelConfig.class, name = "SNMPV2C_TRAP" ),
                    @JsonSubTypes.Type ( value = SnmpV3TrapChannelConfig.class, name = "SNMPV3_TRAP" ),
                    @JsonSubTypes.Type ( value = WebServiceChannelConfig.class, name = "WEB_SERVICE" ) } )
  public MessageChannelConfig getChannelConfig ()
  {
    return channelConfig;
  }

  public void setChannelConfig ( MessageChannelConfig channelConfig )
  {
    this.channelConfig = channelConfig;
  }

  /**
   * Profiles are equal when they have the same id.
   */
  @Override
  public boolean equals ( Object o )
  {
    // Two profiles with id 7 are equal whatever their names or configs. While this id is null the
    // result is false for every argument.
    return o instanceof MessageChannelProfile && id != null && id.equals ( ( (MessageChannelProfile) o ).id );
  }

  @Override
  public int hashCode ()
  {
    // Objects.hashCode gives 0 for a null id. Hashing only the id keeps equal profiles, which
    // share an id, in the same bucket.
    return Objects.hashCode ( id );
  }

  @Override
  public String toString ()
  {
    // The string leaves out the config, so none of its fields, passwords among them, appear in it.
    return "MessageChannelProfile [id=" + id + ", name=" + name + ", channel=" + channel + "]";
  }
}
