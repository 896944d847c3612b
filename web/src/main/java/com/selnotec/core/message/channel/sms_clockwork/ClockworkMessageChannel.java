package com.selnotec.core.message.channel.sms_clockwork;

import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.ClockworkChannelConfig;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;

import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel SMS_CLOCKWORK: posts the subject and body to send.aspx of the Clockwork HTTP API
 * (key, to with the recipients comma-separated, content, from, long for messages of several
 * parts), which answers a line "To: ... ID: ..." per recipient or "Error ..." for an error. The
 * attachments are not sent.
 */
public class ClockworkMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( ClockworkMessageChannel.class );

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    ClockworkChannelConfig config = (ClockworkChannelConfig) channelConfig;
    String recipients = String.join ( ",", MessageChannelUtils.getRecipients ( message ) );

    HttpPost post = new HttpPost ( config.getApiUrl () );
    post.setEntity ( MessageChannelUtils.form ( "key", config.getApiKey (), "to", recipients, "content",
      MessageChannelUtils.getText ( message ), "from", config.getSender (), "long", "1" ) );
    String answer = MessageChannelUtils.execute ( post, "Clockwork" );
    if ( answer.contains ( "Error" ) )
    {
      throw new MessageChannelException ( "Clockwork answered: " + answer.trim () );
    }
    log.debug ( "SMS {} sent to {} over Clockwork: {}", message.getSubject (), recipients, answer.trim () );
  }
}
