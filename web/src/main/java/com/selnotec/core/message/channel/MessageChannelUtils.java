package com.selnotec.core.message.channel;

import com.selnotec.common.text.StringUtils;
import com.selnotec.domain.model.message.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * What the senders share: the text and the recipients of a message, and the HTTP requests to the
 * providers.
 */
public final class MessageChannelUtils
{
  /**
   * Milliseconds to wait for a provider to connect and to answer.
   */
  private static final int TIMEOUT = 30000;

  private MessageChannelUtils ()
  {
  }

  /**
   * @return the subject and the body on lines of their own, the body alone when there is no
   *         subject
   */
  public static String getText ( Message message )
  {
    return StringUtils.isBlank ( message.getSubject () ) ? message.getBody () :
      message.getSubject () + "\n" + message.getBody ();
  }

  /**
   * @return the comma-separated recipients of the message
   * @throws MessageChannelException when the message has none
   */
  public static List<String> getRecipients ( Message message )
    throws MessageChannelException
  {
    List<String> recipients = new ArrayList<> ();
    if ( message.getRecipients () != null )
    {
      for ( String recipient : message.getRecipients ().split ( "," ) )
      {
        if ( StringUtils.isNotBlank ( recipient ) )
        {
          recipients.add ( recipient.trim () );
        }
      }
    }
    if ( recipients.isEmpty () )
    {
      throw new MessageChannelException ( "The message has no recipients." );
    }
    return recipients;
  }

  /**
   * @param namesAndValues the names and values of the fields in turn; the fields whose value is
   *        null are left out
   * @return the form of the fields, in UTF-8
   */
  public static UrlEncodedFormEntity form ( String... namesAndValues )
  {
    List<NameValuePair> fields = new ArrayList<> ();
    for ( int i = 0; i < namesAndValues.length; i += 2 )
    {
      if ( namesAndValues[i + 1] != null )
      {
        fields.add ( new BasicNameValuePair ( namesAndValues[i], namesAndValues[i + 1] ) );
      }
    }
    return new UrlEncodedFormEntity ( fields, StandardCharsets.UTF_8 );
  }

  /**
   * Sends the request to the provider.
   *
   * @param provider the name of the provider in the error messages
   * @return the body of the response, empty if none
   * @throws MessageChannelException when the request fails or the provider answers a status other
   *         than 2xx
   */
  public static String execute ( HttpRequestBase request, String provider )
    throws MessageChannelException
  {
    request.setConfig ( RequestConfig.custom ().setConnectTimeout ( TIMEOUT ).setSocketTimeout ( TIMEOUT ).build () );
    try ( CloseableHttpClient client = HttpClients.createSystem ();
          CloseableHttpResponse response = client.execute ( request ) )
    {
      String answer = response.getEntity () == null ? "" :
        EntityUtils.toString ( response.getEntity (), StandardCharsets.UTF_8 );
      if ( response.getStatusLine ().getStatusCode () / 100 != 2 )
      {
        throw new MessageChannelException ( provider + " answered " + response.getStatusLine () + ": " + answer );
      }
      return answer;
    }
    catch ( IOException e )
    {
      throw new MessageChannelException ( "Error sending to " + provider + " at " + request.getURI () + ": " +
        e.getMessage (), e );
    }
  }
}
