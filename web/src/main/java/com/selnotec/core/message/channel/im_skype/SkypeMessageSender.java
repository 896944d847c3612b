/*
 * Sends a message to Skype recipients by running the client installed on the server, one process
 * per recipient. The send first has SkypeMessageChannel confirm that a client exists, then builds
 * the text once. For each recipient it starts the executable with the chat URI and the text,
 * writes the merged output to a temporary file and waits up to 30 seconds. A timeout or a non-zero
 * exit fails the send. The first failure stops the loop, so the recipients before it have already
 * been sent.
 */
package com.selnotec.core.message.channel.im_skype;

import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel IM_SKYPE: after {@link SkypeMessageChannel#checkLocalSkypeInstallation(Locale)} has
 * found the Skype client on the server, runs it once per recipient as
 * <code>skype skype:RECIPIENT?chat TEXT</code>: the Skype URI of a chat with the recipient, then
 * the subject and body. The attachments are not sent.
 */
public class SkypeMessageSender
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( SkypeMessageSender.class );

  /**
   * Seconds to wait for the Skype client to end.
   */
  private static final long TIMEOUT = 30;

  private SkypeMessageChannel skypeMessageChannel;

  public void setSkypeMessageChannel ( SkypeMessageChannel skypeMessageChannel )
  {
    this.skypeMessageChannel = skypeMessageChannel;
  }

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    // Fails with the localized "no client" message, in the server's default locale, before any
    // recipient is read.
    skypeMessageChannel.checkLocalSkypeInstallation ( Locale.getDefault () );
    String text = MessageChannelUtils.getText ( message );

    for ( String recipient : MessageChannelUtils.getRecipients ( message ) )
    {
      File output = null;
      try
      {
        output = File.createTempFile ( "skype", ".out" );
        // ProcessBuilder hands each argument to the executable without a shell: recipient "user1"
        // gives "skype:user1?chat", and the whole text stays one argument.
        Process process = new ProcessBuilder ( SkypeMessageChannel.findLocalSkypeClient ().getPath (),
                                               "skype:" + recipient + "?chat", text )
          .redirectErrorStream ( true ).redirectOutput ( output ).start ();
        // Closing stdin at once means the client sees end of input instead of waiting for it.
        process.getOutputStream ().close ();
        if ( !process.waitFor ( TIMEOUT, TimeUnit.SECONDS ) )
        {
          process.destroy ();
          throw new MessageChannelException ( "The Skype client did not end within " + TIMEOUT + " seconds." );
        }
        // exitValue can be read here because waitFor returned true.
        if ( process.exitValue () != 0 )
        {
          throw new MessageChannelException ( "The Skype client ended with " + process.exitValue () + ": " +
            new String ( Files.readAllBytes ( output.toPath () ), StandardCharsets.UTF_8 ) );
        }
        log.debug ( "Skype message {} sent to {}", message.getSubject (), recipient );
      }
      catch ( IOException e )
      {
        throw new MessageChannelException ( "Error running the Skype client: " + e.getMessage (), e );
      }
      catch ( InterruptedException e )
      {
        // Sets the interrupt flag again, because catching InterruptedException cleared it and
        // callers should still see it.
        Thread.currentThread ().interrupt ();
        throw new MessageChannelException ( "Interrupted running the Skype client", e );
      }
      finally
      {
        // A file that cannot be deleted now is removed when the JVM exits.
        if ( output != null && !output.delete () )
        {
          output.deleteOnExit ();
        }
      }
    }
  }
}
