package com.selnotec.domain.model.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A message of the outbox of a scheduler connection, sent through the channel of its message
 * channel profile.
 */
public class Message
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private Long connectionId;
  private MessageCreatorType creatorType;
  private Long creatorId;
  private Long channelProfileId;
  private String recipients;
  private String subject;
  private String body;
  private MessageStatus status;
  private int errorCount;
  private String lastError;
  private Calendar createdAt;
  private Calendar sentAt;
  private List<MessageAttachment> attachments = new ArrayList<> ();

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  public Long getConnectionId ()
  {
    return connectionId;
  }

  public void setConnectionId ( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public MessageCreatorType getCreatorType ()
  {
    return creatorType;
  }

  public void setCreatorType ( MessageCreatorType creatorType )
  {
    this.creatorType = creatorType;
  }

  public Long getCreatorId ()
  {
    return creatorId;
  }

  public void setCreatorId ( Long creatorId )
  {
    this.creatorId = creatorId;
  }

  public Long getChannelProfileId ()
  {
    return channelProfileId;
  }

  public void setChannelProfileId ( Long channelProfileId )
  {
    this.channelProfileId = channelProfileId;
  }

  /**
   * @return the recipients, comma-separated, in the form of the channel (e-mail addresses, phone
   *         numbers, JIDs...); null for the channels that have none
   */
  public String getRecipients ()
  {
    return recipients;
  }

  public void setRecipients ( String recipients )
  {
    this.recipients = recipients;
  }

  public String getSubject ()
  {
    return subject;
  }

  public void setSubject ( String subject )
  {
    this.subject = subject;
  }

  public String getBody ()
  {
    return body;
  }

  public void setBody ( String body )
  {
    this.body = body;
  }

  public MessageStatus getStatus ()
  {
    return status;
  }

  public void setStatus ( MessageStatus status )
  {
    this.status = status;
  }

  /**
   * @return how many times sending failed
   */
  public int getErrorCount ()
  {
    return errorCount;
  }

  public void setErrorCount ( int errorCount )
  {
    this.errorCount = errorCount;
  }

  /**
   * @return the error of the last failed sending, null if none
   */
  public String getLastError ()
  {
    return lastError;
  }

  public void setLastError ( String lastError )
  {
    this.lastError = lastError;
  }

  public Calendar getCreatedAt ()
  {
    return createdAt;
  }

  public void setCreatedAt ( Calendar createdAt )
  {
    this.createdAt = createdAt;
  }

  /**
   * @return when the message was sent, null while not sent
   */
  public Calendar getSentAt ()
  {
    return sentAt;
  }

  public void setSentAt ( Calendar sentAt )
  {
    this.sentAt = sentAt;
  }

  public List<MessageAttachment> getAttachments ()
  {
    return attachments;
  }

  public void setAttachments ( List<MessageAttachment> attachments )
  {
    this.attachments = attachments;
  }
}
