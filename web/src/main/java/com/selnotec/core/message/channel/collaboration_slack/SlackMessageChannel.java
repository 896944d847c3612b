/*
 * Posts one message per send to a Slack incoming webhook, with no recipient loop. The send checks
 * the webhook URL and builds a JSON payload with the text and the optional channel and username
 * overrides. It then performs the HTTP exchange itself, with 30-second timeouts, and counts only a
 * 2xx status as sent. Any I/O failure, a timeout included, becomes a MessageChannelException.
 */
package com.selnotec.core.message.channel.collaboration_slack;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.model.message.channel.SlackChannelConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel COLLABORATION_SLACK: posts a message to the incoming webhook of the profile as
 * {"text": subject and body, "channel", "username"}. The channel has no recipients, and the
 * attachments are not sent.
 */
public class SlackMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( SlackMessageChannel.class );

  /**
   * Milliseconds to wait for the webhook to connect and to answer.
   */
  private static final int TIMEOUT = 30000;

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    SlackChannelConfig config = (SlackChannelConfig) channelConfig;
    // Checked first, so a profile without a webhook fails before any request is built.
    if ( StringUtils.isBlank ( config.getApiUrl () ) )
    {
      throw new MessageChannelException ( "The profile names no webhook URL." );
    }

    Map<String, String> payload = new LinkedHashMap<> ();
    // The text is built the same way as in MessageChannelUtils.getText: subject "Alert" and body
    // "Disk full" give "Alert\nDisk full", and a blank subject leaves the body alone.
    payload.put ( "text", StringUtils.isBlank ( message.getSubject () ) ? message.getBody () :
      message.getSubject () + "\n" + message.getBody () );
    // Blank overrides are left out of the payload rather than sent empty.
    if ( StringUtils.isNotBlank ( config.getChannel () ) )
    {
      payload.put ( "channel", config.getChannel () );
    }
    if ( StringUtils.isNotBlank ( config.getSender () ) )
    {
      payload.put ( "username", config.getSender () );
    }

    HttpPost post = new HttpPost ( config.getApiUrl () );
    // Both the connect and socket timeouts apply, so a silent webhook fails the send instead of
    // blocking the caller.
    post.setConfig ( RequestConfig.custom ().setConnectTimeout ( TIMEOUT ).setSocketTimeout ( TIMEOUT ).build () );
    post.setEntity ( new StringEntity ( SelnoTecJsonSerializer.INSTANCE.serializeObject ( payload ),
                                        ContentType.APPLICATION_JSON ) );
    // Try-with-resources closes the response and then the client, also when the status check
    // throws.
    try ( CloseableHttpClient client = HttpClients.createSystem ();
          CloseableHttpResponse response = client.execute ( post ) )
    {
      int status = response.getStatusLine ().getStatusCode ();
      // The body is read before the status check so that an error answer's text goes into the
      // exception.
      String answer = response.getEntity () == null ? "" :
        EntityUtils.toString ( response.getEntity (), StandardCharsets.UTF_8 );
      // Integer division gives the status class: 200 and 204 give 2 and pass, while 404 gives 4
      // and 500 gives 5, and both throw.
      if ( status / 100 != 2 )
      {
        throw new MessageChannelException ( "The Slack webhook answered " + response.getStatusLine () + ": " + answer );
      }
      log.debug ( "Message {} posted to the Slack webhook", message.getSubject () );
    }
    catch ( IOException e )
    {
      throw new MessageChannelException ( "Error posting to the Slack webhook: " + e.getMessage (), e );
    }
  }
}
