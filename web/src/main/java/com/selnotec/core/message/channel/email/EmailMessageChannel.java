/*
 * Sends one mail per message over SMTP with JavaMail, to all recipients in the To header at once.
 * The send first turns the profile's SMTP settings into session properties. It then builds a
 * MimeMessage: a single UTF-8 text body when there are no attachments, or otherwise a multipart
 * with the body and one part per attachment. It sends the mail with or without credentials. Any
 * MessagingException, from address parsing to the SMTP exchange, becomes a MessageChannelException
 * naming the recipients and the host.
 */
package com.selnotec.core.message.channel.email;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.MessageAttachment;
import com.selnotec.domain.model.message.channel.EmailChannelConfig;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel EMAIL: sends a message as a plain text mail over SMTP, its attachments as text
 * parts.
 */
public class EmailMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( EmailMessageChannel.class );

  /**
   * Milliseconds to wait for the SMTP server to connect and to answer.
   */
  private static final String TIMEOUT = "30000";

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    EmailChannelConfig config = (EmailChannelConfig) channelConfig;

    // A new Properties and Session are made per send, so profiles with different servers share no
    // settings.
    Properties properties = new Properties ();
    // Host and port are set only when given; otherwise JavaMail's own defaults apply.
    if ( config.getHost () != null )
    {
      properties.setProperty ( "mail.smtp.host", config.getHost () );
    }
    if ( config.getPort () != null )
    {
      properties.setProperty ( "mail.smtp.port", config.getPort ().toString () );
    }
    if ( config.isTls () )
    {
      // Requiring STARTTLS makes the send fail when the server does not offer it, rather than
      // going on unencrypted.
      properties.setProperty ( "mail.smtp.starttls.enable", "true" );
      properties.setProperty ( "mail.smtp.starttls.required", "true" );
    }
    // A blank username means no SMTP authentication; the same flag picks the Transport.send
    // overload below.
    boolean auth = StringUtils.isNotBlank ( config.getUsername () );
    properties.setProperty ( "mail.smtp.auth", String.valueOf ( auth ) );
    // Properties values are strings, which is why TIMEOUT is text; the three settings cover
    // connecting, reading and writing.
    properties.setProperty ( "mail.smtp.connectiontimeout", TIMEOUT );
    properties.setProperty ( "mail.smtp.timeout", TIMEOUT );
    properties.setProperty ( "mail.smtp.writetimeout", TIMEOUT );

    try
    {
      MimeMessage mail = new MimeMessage ( Session.getInstance ( properties ) );
      mail.setFrom ( config.getFrom () );
      mail.setRecipients ( javax.mail.Message.RecipientType.TO, InternetAddress.parse ( message.getRecipients () ) );
      mail.setSubject ( message.getSubject (), StandardCharsets.UTF_8.name () );
      mail.setSentDate ( new Date () );
      // getAttachments must not return null; with no attachments the mail stays a single text
      // part.
      if ( message.getAttachments ().isEmpty () )
      {
        mail.setText ( message.getBody (), StandardCharsets.UTF_8.name () );
      }
      else
      {
        MimeMultipart multipart = new MimeMultipart ();
        MimeBodyPart bodyPart = new MimeBodyPart ();
        bodyPart.setText ( message.getBody (), StandardCharsets.UTF_8.name () );
        multipart.addBodyPart ( bodyPart );
        for ( MessageAttachment attachment : message.getAttachments () )
        {
          MimeBodyPart attachmentPart = new MimeBodyPart ();
          // The contents become UTF-8 bytes, so the charset is added to the type: "text/csv"
          // becomes "text/csv; charset=UTF-8".
          attachmentPart.setDataHandler ( new DataHandler ( new ByteArrayDataSource ( attachment.getContents ()
            .getBytes ( StandardCharsets.UTF_8 ), attachment.getMimeType () + "; charset=UTF-8" ) ) );
          attachmentPart.setFileName ( attachment.getName () );
          // The attachment disposition makes mail clients offer the part as a file with the name
          // set above, not as inline text.
          attachmentPart.setDisposition ( Part.ATTACHMENT );
          multipart.addBodyPart ( attachmentPart );
        }
        mail.setContent ( multipart );
      }

      if ( auth )
      {
        Transport.send ( mail, config.getUsername (), config.getPassword () );
      }
      else
      {
        Transport.send ( mail );
      }
      log.debug ( "Mail {} sent to {} over {}", message.getSubject (), message.getRecipients (), config.getHost () );
    }
    catch ( MessagingException e )
    {
      throw new MessageChannelException ( "Error sending mail to " + message.getRecipients () + " over " +
        config.getHost () + ": " + e.getMessage (), e );
    }
  }
}
