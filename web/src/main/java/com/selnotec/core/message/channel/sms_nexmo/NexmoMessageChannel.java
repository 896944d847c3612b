/*
 * Sends the message text as SMS through Nexmo, one form post per recipient in recipient order.
 * Each answer is parsed as JSON and checked before the next recipient is tried. Because the checks
 * run inside the loop, a failure for one recipient throws and stops the send. Earlier recipients
 * have then already been sent to, and later ones are not.
 */
package com.selnotec.core.message.channel.sms_nexmo;

import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.model.message.channel.NexmoChannelConfig;

import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel SMS_NEXMO: posts the subject and body to the SMS API of Nexmo (api_key, api_secret,
 * from, to, text), one request per recipient; a part whose status in the answer is not 0 is an
 * error. The attachments are not sent.
 */
public class NexmoMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( NexmoMessageChannel.class );

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    NexmoChannelConfig config = (NexmoChannelConfig) channelConfig;
    // The text is built once outside the loop, so every recipient gets the same content.
    String text = MessageChannelUtils.getText ( message );

    for ( String recipient : MessageChannelUtils.getRecipients ( message ) )
    {
      HttpPost post = new HttpPost ( config.getApiUrl () );
      post.setEntity ( MessageChannelUtils.form ( "api_key", config.getApiKey (), "api_secret", config.getApiSecret (),
        "from", config.getSender (), "to", recipient, "text", text ) );
      String answer = MessageChannelUtils.execute ( post, "Nexmo" );
      Object parts = SelnoTecJsonSerializer.INSTANCE.deserializeObject ( answer, Map.class ).get ( "messages" );
      // An answer with no messages key, a value that is not a list, or an empty list counts as a
      // failure, because there is then no status to confirm.
      if ( !( parts instanceof List ) || ( (List<?>) parts ).isEmpty () )
      {
        throw new MessageChannelException ( "Nexmo answered no message for " + recipient + ": " + answer );
      }
      for ( Object part : (List<?>) parts )
      {
        // Every part must carry the status string "0". A text split into three parts passes only
        // if all three do, and the first part without it ends the send with that part's
        // error-text.
        if ( !"0".equals ( ( (Map<?, ?>) part ).get ( "status" ) ) )
        {
          throw new MessageChannelException ( "Nexmo did not send the message to " + recipient + ": " +
            ( (Map<?, ?>) part ).get ( "error-text" ) );
        }
      }
      log.debug ( "SMS {} sent to {} over Nexmo", message.getSubject (), recipient );
    }
  }
}
