/*
 * Keeps an outbox of messages in two tables and a background thread that delivers them. addMessage
 * stores a message as PENDING; every SEND_INTERVAL the sender thread loads the pending messages
 * that are due, with their attachment contents, and hands each one to the IMessageChannel of its
 * profile's channel. A success marks the message SENT; a failure raises its error count and delays
 * the next attempt by RETRY_DELAY per error, until getMaxErrorCount errors mark it FAILED. start
 * must run before stop, and the running flag is shared between the calling thread and the sender
 * thread. The read methods return messages of one creator and attachments only within a
 * connection.
 */
package com.selnotec.core.message;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.message.channel.IMessageChannel;
import com.selnotec.core.message.channel.MessageChannelException;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.MessageAttachment;
import com.selnotec.domain.model.message.MessageCreatorType;
import com.selnotec.domain.model.message.MessageStatus;
import com.selnotec.domain.model.message.channel.MessageChannel;
import com.selnotec.domain.model.message.channel.MessageChannelConfig;
import com.selnotec.domain.model.message.channel.MessageChannelProfile;
import com.selnotec.domain.type.TimePeriod;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * {@link IMessageService} over the messages and message_attachments tables. A daemon thread sends
 * the pending messages every few seconds through the {@link IMessageChannel} of their profile's
 * channel; after an error a message is tried again later, the more errors the later.
 */
public class MessageService
  implements IMessageService
{
  /**
   * The most messages a list returns when the caller gives no limit.
   */
  public static final int DEFAULT_MAX_FETCH_SIZE = 1000;

  /**
   * The most errors when the application setting messages.maxErrorCount is not set.
   */
  public static final int DEFAULT_MAX_ERROR_COUNT = 3;

  private static final Logger log = LoggerFactory.getLogger ( MessageService.class );

  /**
   * Milliseconds between two looks for pending messages.
   */
  private static final long SEND_INTERVAL = 5000;

  /**
   * Milliseconds to wait before trying again, per error so far.
   */
  private static final long RETRY_DELAY = 60000;

  /**
   * Upper bound on the characters of the error text written to last_error; longer texts are cut.
   */
  private static final int MAX_ERROR_LENGTH = 4000;

  /**
   * Shared by the pending-message query and the creator query, which add their own WHERE clause
   * after the trailing space.
   */
  private static final String SELECT_SQL = "SELECT id, connection_id, creator_type, creator_id, channel_profile_id, " +
    "recipients, subject, body, status, error_count, last_error, created_at, sent_at FROM messages ";

  /**
   * Its three placeholders are filled in this order by the first three arguments of
   * getRecentMessagesCreatedBy.
   */
  private static final String CREATOR_CONDITION = "connection_id = ? AND creator_type = ? AND creator_id = ?";

  private static final RowMapper<Message> MESSAGE_MAPPER = new RowMapper<Message> ()
  {
    @Override
    public Message mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      Message message = new Message ();
      message.setId ( rs.getLong ( "id" ) );
      message.setConnectionId ( rs.getLong ( "connection_id" ) );
      String creatorType = rs.getString ( "creator_type" );
      // A row without a creator type keeps null instead of failing in valueOf.
      message.setCreatorType ( creatorType == null ? null : MessageCreatorType.valueOf ( creatorType ) );
      // getObject with Long.class keeps a missing creator id as null, where getLong would give 0.
      message.setCreatorId ( rs.getObject ( "creator_id", Long.class ) );
      message.setChannelProfileId ( rs.getLong ( "channel_profile_id" ) );
      message.setRecipients ( rs.getString ( "recipients" ) );
      message.setSubject ( rs.getString ( "subject" ) );
      message.setBody ( rs.getString ( "body" ) );
      message.setStatus ( MessageStatus.valueOf ( rs.getString ( "status" ) ) );
      message.setErrorCount ( rs.getInt ( "error_count" ) );
      message.setLastError ( rs.getString ( "last_error" ) );
      message.setCreatedAt ( toCalendar ( rs.getTimestamp ( "created_at" ) ) );
      message.setSentAt ( toCalendar ( rs.getTimestamp ( "sent_at" ) ) );
      return message;
    }
  };

  private IApplicationConfigService applicationConfigService;
  private JdbcTemplate jdbcTemplate;
  private IMessageChannelProfileService messageChannelProfileService;
  private Map<MessageChannel, IMessageChannel> messageChannels;

  /**
   * Volatile because stop writes it on one thread and the sender thread reads it.
   */
  private volatile boolean running;
  private Thread thread;

  public void setApplicationConfigService ( IApplicationConfigService applicationConfigService )
  {
    this.applicationConfigService = applicationConfigService;
  }

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setMessageChannelProfileService ( IMessageChannelProfileService messageChannelProfileService )
  {
    this.messageChannelProfileService = messageChannelProfileService;
  }

  /**
   * @param messageChannels the sender of each channel; the others are not supported
   */
  public void setMessageChannels ( Map<MessageChannel, IMessageChannel> messageChannels )
  {
    this.messageChannels = messageChannels;
  }

  /**
   * Starts the thread that sends the pending messages.
   */
  public void start ()
  {
    running = true;
    // A daemon thread does not keep the JVM from exiting.
    thread = new Thread ( this::run, "MessageSender" );
    thread.setDaemon ( true );
    thread.start ();
  }

  public void stop ()
    throws InterruptedException
  {
    // Clearing the flag ends the loop; the interrupt wakes the thread from its sleep so it need
    // not wait out the interval; join waits at most one interval. stop uses the thread that start
    // created.
    running = false;
    thread.interrupt ();
    thread.join ( SEND_INTERVAL );
  }

  private void run ()
  {
    while ( running )
    {
      try
      {
        // A runtime failure of a pass, such as a database error, is logged and the loop goes on to
        // the next pass.
        sendPendingMessages ();
      }
      catch ( RuntimeException e )
      {
        log.error ( "Error sending the pending messages", e );
      }
      try
      {
        Thread.sleep ( SEND_INTERVAL );
      }
      catch ( InterruptedException e )
      {
        // An interrupt ends the thread. An interrupt that comes while a pass is running leaves the
        // flag set, so the next sleep throws at once.
        break;
      }
    }
  }

  private void sendPendingMessages ()
  {
    // Due messages are PENDING ones that were never tried again or whose retry time has passed,
    // oldest id first.
    List<Message> messages = jdbcTemplate.query ( SELECT_SQL + "WHERE status = ? AND (next_attempt_at IS NULL OR " +
      "next_attempt_at <= ?) ORDER BY id", MESSAGE_MAPPER, MessageStatus.PENDING.name (),
      new Timestamp ( System.currentTimeMillis () ) );
    for ( Message message : messages )
    {
      // Checked between messages so stop does not wait for the whole batch.
      if ( !running )
      {
        return;
      }
      // Loads the attachments with their contents, since the channel sends them.
      message.getAttachments ().addAll ( jdbcTemplate.query ( "SELECT id, name, mime_type, contents FROM " +
        "message_attachments WHERE message_id = ? ORDER BY id", ( rs, rowNum ) -> toAttachment ( rs, true ),
        message.getId () ) );
      send ( message );
    }
  }

  private void send ( Message message )
  {
    try
    {
      MessageChannelProfile profile = messageChannelProfileService.getProfile ( message.getChannelProfileId () );
      if ( profile == null )
      {
        // A missing profile is thrown as a channel exception so it counts as a send error like any
        // other.
        throw new MessageChannelException ( "There is no message channel profile " + message.getChannelProfileId () );
      }
      getMessageChannel ( profile.getChannel () ).send ( profile.getChannelConfig (), message );
      jdbcTemplate.update ( "UPDATE messages SET status = ?, sent_at = ? WHERE id = ?", MessageStatus.SENT.name (),
                            new Timestamp ( System.currentTimeMillis () ), message.getId () );
      log.debug ( "Message {} sent", message.getId () );
    }
    catch ( MessageChannelException | RuntimeException e )
    {
      int errorCount = message.getErrorCount () + 1;
      // With the default of 3: the first and second errors keep the message PENDING, retried after
      // 60 s and 120 s; the third makes it FAILED.
      MessageStatus status = errorCount < getMaxErrorCount () ? MessageStatus.PENDING : MessageStatus.FAILED;
      log.warn ( "Error " + errorCount + " sending message " + message.getId () + ", now " + status, e );
      // A channel exception's message is stored as is; other exceptions are stored by toString,
      // which includes their class name.
      String error = e instanceof MessageChannelException ? e.getMessage () : e.toString ();
      jdbcTemplate.update ( "UPDATE messages SET status = ?, error_count = ?, last_error = ?, next_attempt_at = ? " +
        "WHERE id = ?", status.name (), errorCount,
        error.length () > MAX_ERROR_LENGTH ? error.substring ( 0, MAX_ERROR_LENGTH ) : error,
        new Timestamp ( System.currentTimeMillis () + RETRY_DELAY * errorCount ), message.getId () );
    }
  }

  private IMessageChannel getMessageChannel ( MessageChannel channel )
    throws MessageChannelException
  {
    // A channel without an entry in the map is not supported; send records this as an error, while
    // sendTestMessage passes it to its caller.
    IMessageChannel messageChannel = messageChannels.get ( channel );
    if ( messageChannel == null )
    {
      throw new MessageChannelException ( "The message channel " + channel + " is not supported." );
    }
    return messageChannel;
  }

  @Override
  public Long addMessage ( SchedulerConnection connection, Message message )
  {
    Map<String, Object> row = new HashMap<> ();
    row.put ( "connection_id", connection.getId () );
    row.put ( "creator_type", message.getCreatorType () == null ? null : message.getCreatorType ().name () );
    row.put ( "creator_id", message.getCreatorId () );
    row.put ( "channel_profile_id", message.getChannelProfileId () );
    row.put ( "recipients", message.getRecipients () );
    row.put ( "subject", message.getSubject () );
    row.put ( "body", message.getBody () );
    // A new message starts PENDING with no errors, so the sender picks it up when it is next due.
    row.put ( "status", MessageStatus.PENDING.name () );
    row.put ( "error_count", 0 );
    row.put ( "created_at", new Timestamp ( System.currentTimeMillis () ) );
    Long id = new SimpleJdbcInsert ( jdbcTemplate ).withTableName ( "messages" ).usingGeneratedKeyColumns ( "id" )
      .executeAndReturnKey ( row ).longValue ();

    List<Object[]> attachmentRows = new ArrayList<> ();
    for ( MessageAttachment attachment : message.getAttachments () )
    {
      attachmentRows.add ( new Object[] { id, attachment.getName (), attachment.getMimeType (),
        attachment.getContents () } );
    }
    // The attachments are inserted in one batch after the message row, because they need its
    // generated id.
    if ( !attachmentRows.isEmpty () )
    {
      jdbcTemplate.batchUpdate ( "INSERT INTO message_attachments (message_id, name, mime_type, contents) " +
        "VALUES (?, ?, ?, ?)", attachmentRows );
    }
    log.debug ( "Message {} of connection {} added", id, connection.getId () );
    return id;
  }

  @Override
  public void sendTestMessage ( MessageChannel channel, MessageChannelConfig channelConfig, String recipients,
                                String subject, String body )
    throws MessageChannelException
  {
    // The test message has no id, profile or attachments and is never stored, so a failure only
    // reaches the caller.
    Message message = new Message ();
    message.setRecipients ( recipients );
    message.setSubject ( subject );
    message.setBody ( body );
    getMessageChannel ( channel ).send ( channelConfig, message );
  }

  @Override
  public List<Message> getRecentMessagesCreatedBy ( SchedulerConnection connection, MessageCreatorType creatorType,
                                                    Long creatorId, TimePeriod fetchPeriod, Integer maxFetchSize )
  {
    // A missing or non-positive limit falls back to the default: 0 or null gives 1000.
    final int limit = maxFetchSize == null || maxFetchSize < 1 ? DEFAULT_MAX_FETCH_SIZE : maxFetchSize;
    List<Object> args = new ArrayList<> ();
    args.add ( connection.getId () );
    // creatorType must not be null here.
    args.add ( creatorType.name () );
    args.add ( creatorId );
    StringBuilder condition = new StringBuilder ( CREATOR_CONDITION );
    // Each bound is optional and inclusive; the condition text and the argument list grow together
    // so the placeholders stay in order.
    if ( fetchPeriod != null && fetchPeriod.getFrom () != null )
    {
      condition.append ( " AND created_at >= ?" );
      args.add ( new Timestamp ( fetchPeriod.getFrom ().getTimeInMillis () ) );
    }
    if ( fetchPeriod != null && fetchPeriod.getTo () != null )
    {
      condition.append ( " AND created_at <= ?" );
      args.add ( new Timestamp ( fetchPeriod.getTo ().getTimeInMillis () ) );
    }

    final Map<Long, Message> messages = new LinkedHashMap<> ();
    // Reads rows only until the limit is reached, so later rows are never mapped; the
    // LinkedHashMap keeps the newest-first order and finds messages by id for the attachments.
    jdbcTemplate.query ( SELECT_SQL + "WHERE " + condition + " ORDER BY created_at DESC, id DESC", rs ->
    {
      while ( messages.size () < limit && rs.next () )
      {
        Message message = MESSAGE_MAPPER.mapRow ( rs, messages.size () );
        messages.put ( message.getId (), message );
      }
      return null;
    }, args.toArray () );

    // Reuses the same condition and arguments in a subquery, so attachments of all matching
    // messages come back, also of those past the limit; contents is not selected.
    jdbcTemplate.query ( "SELECT id, message_id, name, mime_type FROM message_attachments WHERE message_id IN " +
      "(SELECT id FROM messages WHERE " + condition + ") ORDER BY id", rs ->
    {
      Message message = messages.get ( rs.getLong ( "message_id" ) );
      // Drops attachments of messages cut off by the limit: with limit 2 and 5 matching messages,
      // attachments of all 5 are read and those of 2 are kept.
      if ( message != null )
      {
        message.getAttachments ().add ( toAttachment ( rs, false ) );
      }
    }, args.toArray () );
    return new ArrayList<> ( messages.values () );
  }

  @Override
  public MessageAttachment getMessageAttachment ( SchedulerConnection connection, Long id )
  {
    // The join on connection_id means an attachment of another connection's message gives null.
    List<MessageAttachment> attachments = jdbcTemplate.query ( "SELECT a.id, a.name, a.mime_type, a.contents FROM " +
      "message_attachments a JOIN messages m ON m.id = a.message_id WHERE a.id = ? AND m.connection_id = ?",
      ( rs, rowNum ) -> toAttachment ( rs, true ), id, connection.getId () );
    return attachments.isEmpty () ? null : attachments.get ( 0 );
  }

  @Override
  public int getMaxErrorCount ()
  {
    // The setting is asked on each call, and a missing value gives DEFAULT_MAX_ERROR_COUNT.
    Integer maxErrorCount = applicationConfigService.getInteger ( "messages.maxErrorCount" );
    return maxErrorCount == null ? DEFAULT_MAX_ERROR_COUNT : maxErrorCount;
  }

  private static MessageAttachment toAttachment ( ResultSet rs, boolean withContents )
    throws SQLException
  {
    MessageAttachment attachment = new MessageAttachment ();
    attachment.setId ( rs.getLong ( "id" ) );
    attachment.setName ( rs.getString ( "name" ) );
    attachment.setMimeType ( rs.getString ( "mime_type" ) );
    // Only queries that select the contents column may pass true; the list query does not select
    // it.
    if ( withContents )
    {
      attachment.setContents ( rs.getString ( "contents" ) );
    }
    return attachment;
  }

  private static Calendar toCalendar ( Timestamp timestamp )
  {
    // A null timestamp stays null; others become calendars in the JVM's default time zone.
    return timestamp == null ? null : DateTimeUtils.date2Calendar ( timestamp, TimeZone.getDefault () );
  }
}
