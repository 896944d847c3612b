package com.selnotec.core.json;

import com.selnotec.common.json.JacksonJsonSerializer;
import com.selnotec.domain.model.message.channel.MessageChannelProfile;
import com.selnotec.domain.model.scheduler.quartz.QuartzTrigger;
import com.selnotec.domain.model.security.Group;
import com.selnotec.domain.model.security.User;
import com.selnotec.domain.type.TimePeriod;

/**
 * The JSON serializer of the SelnoTec web application.
 */
public class SelnoTecJsonSerializer
  extends JacksonJsonSerializer
{
  public static final SelnoTecJsonSerializer INSTANCE = new SelnoTecJsonSerializer ();

  /**
   * @return the user read from its JSON form
   * @throws com.selnotec.common.json.JsonSerializerException for malformed JSON
   */
  public User deserializeUser ( String json )
  {
    return deserializeObject ( json, User.class );
  }

  /**
   * @return the group read from its JSON form
   * @throws com.selnotec.common.json.JsonSerializerException for malformed JSON
   */
  public Group deserializeGroup ( String json )
  {
    return deserializeObject ( json, Group.class );
  }

  /**
   * @return the time period read from its JSON form
   * @throws com.selnotec.common.json.JsonSerializerException for malformed JSON
   */
  public TimePeriod deserializeTimePeriod ( String json )
  {
    return deserializeObject ( json, TimePeriod.class );
  }

  /**
   * @return the trigger read from its JSON form, of the subclass its "type" property names
   * @throws com.selnotec.common.json.JsonSerializerException for malformed JSON or a missing or
   *         unknown type
   */
  public QuartzTrigger deserializeTrigger ( String json )
  {
    return deserializeObject ( json, QuartzTrigger.class );
  }

  /**
   * @return the message channel profile read from its JSON form, with the config of the class its
   *         "channel" property names
   * @throws com.selnotec.common.json.JsonSerializerException for malformed JSON, a missing or
   *         unknown channel or a channel without "channelConfig"
   */
  public MessageChannelProfile deserializeMessageChannelProfile ( String json )
  {
    return deserializeObject ( json, MessageChannelProfile.class );
  }
}
