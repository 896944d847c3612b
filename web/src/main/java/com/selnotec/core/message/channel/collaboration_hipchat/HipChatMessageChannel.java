/*
 * Posts one notification per message to a HipChat room over its REST API, with no recipient loop.
 * The room, sender, API URL and token all come from the profile. The send checks the room, builds
 * the JSON payload and the room URL, and hands the request to MessageChannelUtils.execute. That
 * call sets the timeouts and turns an I/O failure or a non-2xx answer into a
 * MessageChannelException.
 */
package com.selnotec.core.message.channel.collaboration_hipchat;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.HipChatChannelConfig;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel COLLABORATION_HIPCHAT: posts {"message": subject and body, "message_format": "text",
 * "from"} as a notification of the room of the profile in the HipChat REST API, with the auth
 * token as bearer token. The channel has no recipients, and the attachments are not sent.
 */
public class HipChatMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( HipChatMessageChannel.class );

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    HipChatChannelConfig config = (HipChatChannelConfig) channelConfig;
    if ( StringUtils.isBlank ( config.getRoom () ) )
    {
      throw new MessageChannelException ( "The profile names no room." );
    }

    // LinkedHashMap keeps the fields in the order they are put into the serialized JSON.
    Map<String, String> payload = new LinkedHashMap<> ();
    payload.put ( "message", MessageChannelUtils.getText ( message ) );
    payload.put ( "message_format", "text" );
    if ( StringUtils.isNotBlank ( config.getSender () ) )
    {
      payload.put ( "from", config.getSender () );
    }

    HttpPost post;
    try
    {
      // URLEncoder form-encodes a space as "+", which a URL path keeps literally, so it is turned
      // into "%20": room "Dev Team" gives "Dev+Team", then "Dev%20Team". A "+" in the name is
      // already "%2B" and stays.
      post = new HttpPost ( config.getApiUrl () + "/room/" + URLEncoder.encode ( config.getRoom (),
        StandardCharsets.UTF_8.name () ).replace ( "+", "%20" ) + "/notification" );
    }
    catch ( UnsupportedEncodingException e )
    {
      // Every JVM must support UTF-8, so this cannot happen.
      throw new IllegalStateException ( e );
    }
    post.setHeader ( HttpHeaders.AUTHORIZATION, "Bearer " + config.getAuthToken () );
    post.setEntity ( new StringEntity ( SelnoTecJsonSerializer.INSTANCE.serializeObject ( payload ),
                                        ContentType.APPLICATION_JSON ) );
    MessageChannelUtils.execute ( post, "HipChat" );
    // Reached only when execute returned, that is, when the API answered 2xx.
    log.debug ( "Message {} posted to the HipChat room {}", message.getSubject (), config.getRoom () );
  }
}
