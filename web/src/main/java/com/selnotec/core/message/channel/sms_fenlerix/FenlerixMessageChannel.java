package com.selnotec.core.message.channel.sms_fenlerix;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.FenlerixChannelConfig;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;

import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel SMS_FENLERIX: posts the form username, password, from, to (the recipients
 * comma-separated) and text (subject and body) to the API URL of the profile; a status other than
 * 2xx is an error. The attachments are not sent.
 */
public class FenlerixMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( FenlerixMessageChannel.class );

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    FenlerixChannelConfig config = (FenlerixChannelConfig) channelConfig;
    if ( StringUtils.isBlank ( config.getApiUrl () ) )
    {
      throw new MessageChannelException ( "The profile names no API URL." );
    }
    String recipients = String.join ( ",", MessageChannelUtils.getRecipients ( message ) );

    HttpPost post = new HttpPost ( config.getApiUrl () );
    post.setEntity ( MessageChannelUtils.form ( "username", config.getUsername (), "password", config.getPassword (),
      "from", config.getSender (), "to", recipients, "text", MessageChannelUtils.getText ( message ) ) );
    MessageChannelUtils.execute ( post, "Fenlerix" );
    log.debug ( "SMS {} sent to {} over Fenlerix", message.getSubject (), recipients );
  }
}
