package com.selnotec.core.message.channel.sms_clickatell_central;

import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.ClickatellCentralChannelConfig;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;

import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel SMS_CLICKATELL_CENTRAL: posts the subject and body to sendmsg of the Clickatell
 * Central HTTP API (api_id, user, password, to with the recipients comma-separated, text, from,
 * up to 3 concatenated parts), which answers a line "ID: ..." per message or "ERR: ..." for an
 * error. The attachments are not sent.
 */
public class ClickatellCentralMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( ClickatellCentralMessageChannel.class );

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    ClickatellCentralChannelConfig config = (ClickatellCentralChannelConfig) channelConfig;
    String recipients = String.join ( ",", MessageChannelUtils.getRecipients ( message ) );

    HttpPost post = new HttpPost ( config.getApiUrl () );
    post.setEntity ( MessageChannelUtils.form ( "api_id", config.getApiId (), "user", config.getUsername (),
      "password", config.getPassword (), "to", recipients, "text", MessageChannelUtils.getText ( message ),
      "from", config.getSender (), "concat", "3" ) );
    String answer = MessageChannelUtils.execute ( post, "Clickatell" );
    if ( answer.contains ( "ERR:" ) )
    {
      throw new MessageChannelException ( "Clickatell answered: " + answer.trim () );
    }
    log.debug ( "SMS {} sent to {} over Clickatell Central: {}", message.getSubject (), recipients, answer.trim () );
  }
}
