/*
 * Sends a message as one SMS request to the Clickatell Platform. The text and recipient list come
 * from MessageChannelUtils and are serialized to a JSON object, which is posted with the API key
 * as the Authorization header. MessageChannelUtils.execute returns the answer body, which is
 * parsed back to a map so that each entry of its messages list can be checked for acceptance. The
 * first entry that is not accepted ends the send with an exception quoting the whole answer.
 */
package com.selnotec.core.message.channel.sms_clickatell_platform;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.ClickatellPlatformChannelConfig;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel SMS_CLICKATELL_PLATFORM: posts {"content": subject and body, "to": [recipients],
 * "from"} to the messages API of the Clickatell Platform with the API key as Authorization header;
 * a recipient whose message the answer does not mark as accepted is an error. The attachments are
 * not sent.
 */
public class ClickatellPlatformMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( ClickatellPlatformMessageChannel.class );

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    ClickatellPlatformChannelConfig config = (ClickatellPlatformChannelConfig) channelConfig;

    // A LinkedHashMap keeps content, to and from in that order in the serialized JSON.
    Map<String, Object> payload = new LinkedHashMap<> ();
    payload.put ( "content", MessageChannelUtils.getText ( message ) );
    payload.put ( "to", MessageChannelUtils.getRecipients ( message ) );
    // A blank sender leaves "from" out of the request entirely rather than sending an empty value.
    if ( StringUtils.isNotBlank ( config.getSender () ) )
    {
      payload.put ( "from", config.getSender () );
    }

    HttpPost post = new HttpPost ( config.getApiUrl () );
    post.setHeader ( HttpHeaders.AUTHORIZATION, config.getApiKey () );
    post.setHeader ( HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType () );
    post.setEntity ( new StringEntity ( SelnoTecJsonSerializer.INSTANCE.serializeObject ( payload ),
                                        ContentType.APPLICATION_JSON ) );
    String answer = MessageChannelUtils.execute ( post, "Clickatell" );
    // Only the messages key is read. An answer without it, or with a value that is not a list,
    // passes the check below without an exception.
    Object messages = SelnoTecJsonSerializer.INSTANCE.deserializeObject ( answer, Map.class ).get ( "messages" );
    if ( messages instanceof List )
    {
      for ( Object sent : (List<?>) messages )
      {
        // An entry passes only when accepted is the JSON boolean true; a missing key, false, or
        // the string "true" all throw. With two entries where the second has accepted false, the
        // first is checked and then the second throws.
        if ( !Boolean.TRUE.equals ( ( (Map<?, ?>) sent ).get ( "accepted" ) ) )
        {
          throw new MessageChannelException ( "Clickatell did not accept the message: " + answer );
        }
      }
    }
    log.debug ( "SMS {} sent to {} over the Clickatell Platform", message.getSubject (), message.getRecipients () );
  }
}
