package com.selnotec.core.message;

import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.MessageAttachment;
import com.selnotec.domain.model.message.MessageCreatorType;
import com.selnotec.domain.model.message.channel.MessageChannel;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.type.TimePeriod;

import java.util.List;

/**
 * The outbox of the scheduler connections: messages are stored and sent in the background through
 * the channels of their profiles; sending is tried again after an error until the most errors are
 * reached.
 */
public interface IMessageService
{
  /**
   * Stores the message with its attachments to be sent (status PENDING) through the channel of its
   * profile.
   *
   * @param message the creator, the profile's id, recipients, subject, body and attachments
   * @return the id of the message
   */
  Long addMessage ( SchedulerConnection connection, Message message );

  /**
   * Sends a message through the channel at once, without storing it.
   *
   * @param recipients comma-separated, null for the channels that have none
   * @throws MessageChannelException when it could not be sent or the channel is not supported
   */
  void sendTestMessage ( MessageChannel channel, MessageChannelConfig channelConfig, String recipients, String subject,
                         String body )
    throws MessageChannelException;

  /**
   * @param fetchPeriod the period the messages were created in; a null bound leaves it open
   * @param maxFetchSize the most messages returned, null for 1000
   * @return the creator's messages of the connection, newest first, with their attachments
   *         without contents
   */
  List<Message> getRecentMessagesCreatedBy ( SchedulerConnection connection, MessageCreatorType creatorType,
                                             Long creatorId, TimePeriod fetchPeriod, Integer maxFetchSize );

  /**
   * @return the attachment with its contents, null if the connection has no message with it
   */
  MessageAttachment getMessageAttachment ( SchedulerConnection connection, Long id );

  /**
   * @return how many errors end the sending of a message (application setting
   *         messages.maxErrorCount)
   */
  int getMaxErrorCount ();
}
