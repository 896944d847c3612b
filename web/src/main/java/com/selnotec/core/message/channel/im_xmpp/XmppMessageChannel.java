package com.selnotec.core.message.channel.im_xmpp;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.core.message.channel.MessageChannelUtils;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.model.message.channel.XmppChannelConfig;
import com.selnotec.domain.model.message.channel.XmppGatewayChannelConfig;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Domainpart;
import org.jxmpp.jid.parts.Localpart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channels IM_XMPP and IM_GTALK, and IM_AIM, IM_ICQ and IM_YAHOO through the XMPP gateway of
 * the profile: logs in to the XMPP server of the profile (over STARTTLS, which Smack requires) and sends
 * the subject and body as one chat message to each recipient, a JID, or for a gateway the user of
 * the other network, addressed as user@gateway. The attachments are not sent.
 */
public class XmppMessageChannel
  implements IMessageChannel
{
  private static final Logger log = LoggerFactory.getLogger ( XmppMessageChannel.class );

  private static final int DEFAULT_PORT = 5222;

  /**
   * Milliseconds to wait for the XMPP server to connect.
   */
  private static final int TIMEOUT = 30000;

  @Override
  public void send ( MessageChannelConfig channelConfig, Message message )
    throws MessageChannelException
  {
    XmppChannelConfig config = (XmppChannelConfig) channelConfig;
    String gateway = config instanceof XmppGatewayChannelConfig ?
      ( (XmppGatewayChannelConfig) config ).getGateway () : null;
    if ( StringUtils.isBlank ( config.getHost () ) ||
         config instanceof XmppGatewayChannelConfig && StringUtils.isBlank ( gateway ) )
    {
      throw new MessageChannelException ( "The profile names no XMPP host or gateway." );
    }
    String text = MessageChannelUtils.getText ( message );

    XMPPTCPConnection connection = null;
    try
    {
      connection = new XMPPTCPConnection ( XMPPTCPConnectionConfiguration.builder ()
        .setXmppDomain ( StringUtils.isBlank ( config.getServiceName () ) ? config.getHost () : config.getServiceName () )
        .setHost ( config.getHost () )
        .setPort ( config.getPort () == null ? DEFAULT_PORT : config.getPort () )
        .setUsernameAndPassword ( config.getUsername (), config.getPassword () )
        .setConnectTimeout ( TIMEOUT )
        .build () );
      connection.connect ().login ();
      for ( String recipient : MessageChannelUtils.getRecipients ( message ) )
      {
        EntityBareJid jid = gateway == null ? JidCreate.entityBareFrom ( recipient ) :
          JidCreate.entityBareFrom ( Localpart.fromUnescaped ( recipient ), Domainpart.from ( gateway ) );
        connection.sendStanza ( connection.getStanzaFactory ().buildMessageStanza ().to ( jid )
          .ofType ( org.jivesoftware.smack.packet.Message.Type.chat ).setBody ( text ).build () );
        log.debug ( "Chat message {} sent to {}", message.getSubject (), jid );
      }
    }
    catch ( SmackException | XMPPException | IOException e )
    {
      throw new MessageChannelException ( "Error sending over the XMPP server " + config.getHost () + ": " +
        e.getMessage (), e );
    }
    catch ( InterruptedException e )
    {
      Thread.currentThread ().interrupt ();
      throw new MessageChannelException ( "Interrupted sending over the XMPP server " + config.getHost (), e );
    }
    finally
    {
      if ( connection != null )
      {
        connection.disconnect ();
      }
    }
  }
}
