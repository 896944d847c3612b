package com.selnotec.core.message.channel.sms_twilio;

import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.model.message.channel.TwilioChannelConfig;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel SMS_TWILIO: posts the subject and body to the messages of the account in the Twilio
 * REST API (To, From, Body; the account SID and auth token by basic authentication), one request
 * per recipient. The attachments are not sent.
 */
public class TwilioMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( TwilioMessageChannel.class );

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    TwilioChannelConfig config = (TwilioChannelConfig) channelConfig;
    String url = config.getApiUrl () + "/Accounts/" + config.getAccountSid () + "/Messages.json";
    String credentials = Base64.getEncoder ().encodeToString ( ( config.getAccountSid () + ":" +
      config.getAuthToken () ).getBytes ( StandardCharsets.UTF_8 ) );
    String text = MessageChannelUtils.getText ( message );

    for ( String recipient : MessageChannelUtils.getRecipients ( message ) )
    {
      HttpPost post = new HttpPost ( url );
      post.setHeader ( HttpHeaders.AUTHORIZATION, "Basic " + credentials );
      post.setEntity ( MessageChannelUtils.form ( "To", recipient, "From", config.getSender (), "Body", text ) );
      MessageChannelUtils.execute ( post, "Twilio" );
      log.debug ( "SMS {} sent to {} over Twilio", message.getSubject (), recipient );
    }
  }
}
