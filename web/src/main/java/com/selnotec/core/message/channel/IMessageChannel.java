package com.selnotec.core.message.channel;

import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;

/**
 * Sends messages through one {@link com.selnotec.domain.model.message.channel.MessageChannel};
 * the message service holds one per channel.
 */
public interface IMessageChannel
{
  /**
   * Sends the message at once.
   *
   * @param config the settings of the channel, of the config class of the channel
   * @param message the recipients (comma-separated, null for the channels that have none), the
   *        subject (may be null), the body and the attachments (text) of the message
   * @throws MessageChannelException when the message could not be sent
   */
  void send ( MessageChannelConfig config, Message message )
    throws MessageChannelException;
}
