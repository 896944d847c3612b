/*
 * Stores each connection's execution notification rules in the quartz_exec_notif_rules table
 * through JdbcTemplate, and turns the matching rules into queued messages when an agent reports a
 * job execution. Every read goes through queryNotificationRules, which puts the connection filter
 * first and orders by name and id, and then through mapRow. Every write binds toColumnValues in
 * the order of COLUMNS, so the INSERT, the UPDATE and that method must stay in step. The listing
 * methods narrow the rows by scope in SQL and then by the filter query in memory. All four
 * collaborators are set through the setters before use. Every public method except the
 * notification handler throws without the licence feature; the handler just returns.
 */
package com.selnotec.core.scheduler.quartz.notif;

import com.selnotec.common.text.MacroExpander;
import com.selnotec.core.agent.IAgentNotificationHandler;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.filter.FilterQueryMatcher;
import com.selnotec.core.message.IMessageService;
import com.selnotec.domain.convert.common.DayTimeConverter;
import com.selnotec.domain.model.DayTimeUtils;
import com.selnotec.domain.model.common.DayTime;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.MessageAttachment;
import com.selnotec.domain.model.message.MessageCreatorType;
import com.selnotec.domain.model.scheduler.ExecStatus;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecNotificationRule;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.LicenseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * {@link IQuartzExecNotificationRuleService} over the quartz_exec_notif_rules table. As the handler
 * of the agents' job execution notifications, it queues a message through the rule's message
 * channel profile for every enabled rule that the execution matches within the rule's daily window.
 */
public class QuartzExecNotificationRuleService
  implements IQuartzExecNotificationRuleService, IAgentNotificationHandler
{
  private static final Logger log = LoggerFactory.getLogger ( QuartzExecNotificationRuleService.class );

  /**
   * The order of these columns is the binding order of toColumnValues and of the INSERT and UPDATE
   * placeholders, so adding a column means changing all of these and reading it in mapRow.
   */
  private static final String COLUMNS = "sched_object_name, name, job_group_name, job_name, trigger_group_name, " +
    "trigger_name, enabled, enabled_from_time, enabled_to_time, exec_statuses, msg_channel_profile_id, recipients, " +
    "subject_template, body_template, attach_result, attach_user_data, attach_log, attach_exception";

  /**
   * Every query binds the connection's id as its first parameter. Conditions appended here begin
   * with AND, and their parameters follow the id.
   */
  private static final String SELECT_SQL = "SELECT id, " + COLUMNS + " FROM quartz_exec_notif_rules " +
    "WHERE connection_id = ?";

  private static final String TEXT_MIME_TYPE = "text/plain";

  /**
   * Injected through the setters below and never checked for null, so all of them must be set
   * before any method is called.
   */
  private IConnectionConfigService connectionConfigService;
  private JdbcTemplate jdbcTemplate;
  private ILicensedProductFeatures licensedProductFeatures;
  private IMessageService messageService;

  public void setConnectionConfigService ( IConnectionConfigService connectionConfigService )
  {
    this.connectionConfigService = connectionConfigService;
  }

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  public void setMessageService ( IMessageService messageService )
  {
    this.messageService = messageService;
  }

  /**
   * Queues the messages of the rules that a job execution notification (type
   * com.selnotec.agent.jobExecution) of the connection's scheduler matches; none without the
   * licence feature Quartz/ExecutionNotifications.
   */
  @Override
  public void handleNotification ( SchedulerConnection connection, Map<String, Object> data )
  {
    // Unlike the other public methods, a missing licence feature ends the handling without an
    // exception, so the caller never gets a LicenseException from here.
    if ( !licensedProductFeatures.isFeatureEnabled ( "Quartz", "ExecutionNotifications" ) )
    {
      return;
    }

    // Only enabled rules with a channel profile are loaded, so rules without a profile never
    // produce messages. When no rule is loaded, the time zone and date format lookups below are
    // skipped.
    List<QuartzExecNotificationRule> rules = queryNotificationRules ( connection,
      " AND enabled = ? AND msg_channel_profile_id IS NOT NULL", Boolean.TRUE );
    if ( rules.isEmpty () )
    {
      return;
    }

    // The finish time is read in the connection's configured time zone, or taken as now if the
    // agent sent none. It is cut to hour and minute for the rule's daily window, e.g. a finish at
    // 14:37:52 becomes 14:37.
    ExecStatus execStatus = ExecStatus.fromValue ( (String) data.get ( "execStatus" ) );
    Long finishedAt = (Long) data.get ( "finishedAt" );
    Calendar finishTime = Calendar.getInstance ( connectionConfigService.getTimeZone ( "timeZone", connection.getId () ) );
    finishTime.setTimeInMillis ( finishedAt == null ? System.currentTimeMillis () : finishedAt );
    DayTime finishDayTime = new DayTime ( finishTime.get ( Calendar.HOUR_OF_DAY ), finishTime.get ( Calendar.MINUTE ) );
    // Resolved once for all matching rules and used for every timestamp in their macros and log
    // attachments.
    DateFormat dateFormat = connectionConfigService.getDateFormat ( "timestampFormat", Locale.getDefault (),
      connection.getId () );

    for ( QuartzExecNotificationRule rule : rules )
    {
      // A rule fires when it lists the status, its scope covers the execution, and the finish
      // minute is neither before the from time nor after the to time as DayTimeUtils.after judges.
      // A missing bound leaves that side of the window open.
      if ( rule.getExecStatuses ().contains ( execStatus ) && isInScope ( rule, data ) &&
        ( rule.getEnabledFromTime () == null || !DayTimeUtils.after ( rule.getEnabledFromTime (), finishDayTime ) ) &&
        ( rule.getEnabledToTime () == null || !DayTimeUtils.after ( finishDayTime, rule.getEnabledToTime () ) ) )
      {
        try
        {
          Long messageId = messageService.addMessage ( connection, createMessage ( rule, data, dateFormat ) );
          log.debug ( "Message {} of rule {} for job {}.{} of connection {}", messageId, rule.getId (),
            data.get ( "jobGroupName" ), data.get ( "jobName" ), connection.getId () );
        }
        catch ( RuntimeException e )
        {
          // the other rules still get their messages
          log.error ( "Error queueing the message of execution notification rule " + rule.getId () +
            " of connection " + connection.getId (), e );
        }
      }
    }
  }

  @Override
  public List<QuartzExecNotificationRule> getNotificationRulesForScheduler ( SchedulerConnection connection,
    String filterQuery )
  {
    // Scheduler-wide rules are those with neither a job name nor a trigger name; the group columns
    // are not tested.
    return findNotificationRules ( connection, filterQuery, " AND job_name IS NULL AND trigger_name IS NULL" );
  }

  @Override
  public List<QuartzExecNotificationRule> getNotificationRulesForJob ( SchedulerConnection connection,
    String jobGroupName, String jobName, String filterQuery )
  {
    // A rule that names both a job and a trigger is left out here and is listed only under its
    // trigger.
    return findNotificationRules ( connection, filterQuery,
      " AND job_group_name = ? AND job_name = ? AND trigger_name IS NULL", jobGroupName, jobName );
  }

  @Override
  public List<QuartzExecNotificationRule> getNotificationRulesForTrigger ( SchedulerConnection connection,
    String triggerGroupName, String triggerName, String filterQuery )
  {
    // The job columns are not tested, so trigger rules are returned whether or not they also name
    // a job.
    return findNotificationRules ( connection, filterQuery, " AND trigger_group_name = ? AND trigger_name = ?",
      triggerGroupName, triggerName );
  }

  @Override
  public QuartzExecNotificationRule getNotificationRule ( SchedulerConnection connection, Long notificationRuleId )
  {
    checkLicensed ();
    // The id is looked up only within the connection, so a rule of another connection with that id
    // yields null.
    List<QuartzExecNotificationRule> rules = queryNotificationRules ( connection, " AND id = ?", notificationRuleId );
    return rules.isEmpty () ? null : rules.get ( 0 );
  }

  @Override
  public List<QuartzExecNotificationRule> getNotificationRules ( SchedulerConnection connection,
    Set<Long> notificationRuleIds )
  {
    checkLicensed ();
    // An empty set would produce the invalid SQL "id IN ()", hence the early empty list.
    if ( notificationRuleIds.isEmpty () )
    {
      return new ArrayList<> ();
    }
    // One placeholder is built per id: for the ids {4, 9} the condition is " AND id IN (?, ?)",
    // bound to the set's elements in its iteration order.
    return queryNotificationRules ( connection,
      " AND id IN (" + String.join ( ", ", Collections.nCopies ( notificationRuleIds.size (), "?" ) ) + ")",
      notificationRuleIds.toArray () );
  }

  @Override
  public boolean isNotificationRuleNameUnique ( SchedulerConnection connection, String name, String jobGroupName,
    String jobName, String triggerGroupName, String triggerName, Long[] excludeIds )
  {
    checkLicensed ();
    // The connection and the name come first. Each equalsOrNull call below appends its value only
    // when it is not null, and the concatenation runs left to right, so the arguments line up with
    // the placeholders.
    List<Object> args = new ArrayList<> ( Arrays.asList ( connection.getId (), name ) );
    // For a job rule with group g and job j and no trigger, the scope reads job_group_name = ? AND
    // job_name = ? AND trigger_group_name IS NULL AND trigger_name IS NULL, with the arguments id,
    // name, g and j.
    String sql = "SELECT id FROM quartz_exec_notif_rules WHERE connection_id = ? AND name = ? AND " +
      equalsOrNull ( "job_group_name", jobGroupName, args ) + " AND " + equalsOrNull ( "job_name", jobName, args ) +
      " AND " + equalsOrNull ( "trigger_group_name", triggerGroupName, args ) + " AND " +
      equalsOrNull ( "trigger_name", triggerName, args );
    List<Long> ids = jdbcTemplate.queryForList ( sql, Long.class, args.toArray () );
    // excludeIds must not be null, as Arrays.asList rejects a null array; pass an empty array to
    // exclude nothing. Any id that remains belongs to another rule of the scope that already holds
    // the name.
    ids.removeAll ( Arrays.asList ( excludeIds ) );
    return ids.isEmpty ();
  }

  @Override
  public Long addNotificationRule ( SchedulerConnection connection, QuartzExecNotificationRule notificationRule )
  {
    checkLicensed ();
    // The values are connection_id first, then the columns in COLUMNS order, matching the INSERT's
    // column list.
    List<Object> values = new ArrayList<> ();
    values.add ( connection.getId () );
    values.addAll ( toColumnValues ( notificationRule ) );
    final ArgumentPreparedStatementSetter setter = new ArgumentPreparedStatementSetter ( values.toArray () );
    KeyHolder keyHolder = new GeneratedKeyHolder ();
    jdbcTemplate.update ( con ->
    {
      // Passing the column name "id" asks the driver to return that generated key; the KeyHolder
      // receives it and the method returns it.
      PreparedStatement ps = con.prepareStatement ( "INSERT INTO quartz_exec_notif_rules (connection_id, " + COLUMNS +
        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { "id" } );
      setter.setValues ( ps );
      return ps;
    }, keyHolder );
    return keyHolder.getKey ().longValue ();
  }

  @Override
  public void updateNotificationRule ( SchedulerConnection connection, QuartzExecNotificationRule notificationRule )
  {
    checkLicensed ();
    // toColumnValues returns a growable list, so the WHERE parameters id and then connection_id
    // can be appended after the column values.
    List<Object> values = toColumnValues ( notificationRule );
    values.add ( notificationRule.getId () );
    values.add ( connection.getId () );
    // Each comma of COLUMNS becomes " = ?," and " = ? " is appended after the last column, which
    // gives the SET list; e.g. "a, b" becomes "a = ?, b = ? ". The connection_id test means that
    // an id of another connection updates no row.
    jdbcTemplate.update ( "UPDATE quartz_exec_notif_rules SET " + COLUMNS.replace ( ",", " = ?," ) + " = ? " +
      "WHERE id = ? AND connection_id = ?", values.toArray () );
  }

  @Override
  public void deleteNotificationRule ( SchedulerConnection connection, Long notificationRuleId )
  {
    checkLicensed ();
    // As with the update, the connection_id test limits the delete to this connection's rule. An
    // unknown id deletes nothing and raises no error.
    jdbcTemplate.update ( "DELETE FROM quartz_exec_notif_rules WHERE id = ? AND connection_id = ?",
      notificationRuleId, connection.getId () );
  }

  /**
   * @param condition SQL condition on the rows of the connection's rules
   * @return the rules that match the condition and the filter query, by name
   */
  private List<QuartzExecNotificationRule> findNotificationRules ( SchedulerConnection connection, String filterQuery,
    String condition, Object... args )
  {
    checkLicensed ();
    // parsed before the query runs, so a malformed filter query fails at once
    FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    List<QuartzExecNotificationRule> rules = new ArrayList<> ();
    // The matcher only drops rows, so the result keeps the query's name-and-id order.
    for ( QuartzExecNotificationRule rule : queryNotificationRules ( connection, condition, args ) )
    {
      if ( matcher.matches ( rule ) )
      {
        rules.add ( rule );
      }
    }
    return rules;
  }

  /**
   * @param condition SQL condition on the rows of the connection's rules
   * @return the rules that match the condition, by name
   */
  private List<QuartzExecNotificationRule> queryNotificationRules ( SchedulerConnection connection, String condition,
    Object... args )
  {
    List<Object> values = new ArrayList<> ();
    values.add ( connection.getId () );
    values.addAll ( Arrays.asList ( args ) );
    // The id breaks ties between rules with the same name, which can occur because names are
    // unique only within a scope; this keeps the order stable.
    return jdbcTemplate.query ( SELECT_SQL + condition + " ORDER BY name, id", ( rs, rowNum ) -> mapRow ( rs ),
      values.toArray () );
  }

  /**
   * @return whether the rule is for the whole scheduler or for the job or trigger of the execution
   */
  private static boolean isInScope ( QuartzExecNotificationRule rule, Map<String, Object> data )
  {
    // A null job name accepts every job, whatever group is stored. A set job name needs both the
    // group and the name to equal the notification's, and the group is compared null-safely. The
    // trigger part works the same way, and both parts must hold.
    return ( rule.getJobName () == null || ( Objects.equals ( rule.getJobGroupName (), data.get ( "jobGroupName" ) ) &&
      rule.getJobName ().equals ( data.get ( "jobName" ) ) ) ) && ( rule.getTriggerName () == null ||
      ( Objects.equals ( rule.getTriggerGroupName (), data.get ( "triggerGroupName" ) ) &&
        rule.getTriggerName ().equals ( data.get ( "triggerName" ) ) ) );
  }

  /**
   * @return the rule's message about the execution: its templates with the execution's values for
   *         the macros, and the attachments it asks for that the execution has
   */
  @SuppressWarnings ( "unchecked" )
  private static Message createMessage ( QuartzExecNotificationRule rule, Map<String, Object> data,
    DateFormat dateFormat )
  {
    // Every macro key is present; a missing value is put as an empty string.
    Long startedAt = (Long) data.get ( "startedAt" );
    Long finishedAt = (Long) data.get ( "finishedAt" );
    Map<String, Object> macros = new HashMap<> ();
    macros.put ( "ruleName", rule.getName () );
    for ( String key : new String[] { "schedName", "schedInstanceId", "jobGroupName", "jobName", "jobClassName",
      "triggerGroupName", "triggerName", "execStatus", "result", "userData", "exception" } )
    {
      macros.put ( key, data.get ( key ) == null ? "" : data.get ( key ) );
    }
    macros.put ( "startedAt", startedAt == null ? "" : dateFormat.format ( new Date ( startedAt ) ) );
    macros.put ( "finishedAt", finishedAt == null ? "" : dateFormat.format ( new Date ( finishedAt ) ) );
    // durationMs is the difference in milliseconds, e.g. a start of 1000 and a finish of 3500 give
    // 2500. It is empty unless both times are known.
    macros.put ( "durationMs", startedAt == null || finishedAt == null ? "" : finishedAt - startedAt );

    MacroExpander macroExpander = new MacroExpander ();
    Message message = new Message ();
    message.setCreatorType ( MessageCreatorType.QUARTZ_EXEC_NOTIF_RULE );
    message.setCreatorId ( rule.getId () );
    // The rule's channel profile and recipients are copied as they are; only the subject and the
    // body are expanded.
    message.setChannelProfileId ( rule.getMessageChannelProfileId () );
    message.setRecipients ( rule.getRecipients () );
    message.setSubject ( macroExpander.expandMacros ( rule.getSubjectTemplate (), macros ) );
    message.setBody ( macroExpander.expandMacros ( rule.getBodyTemplate (), macros ) );

    List<MessageAttachment> attachments = new ArrayList<> ();
    // Each attachment is added only if the rule asks for it and the execution has the value;
    // addAttachment checks the value.
    if ( rule.isAttachResult () )
    {
      addAttachment ( attachments, "result.txt", (String) data.get ( "result" ) );
    }
    if ( rule.isAttachUserData () )
    {
      addAttachment ( attachments, "userData.txt", (String) data.get ( "userData" ) );
    }
    List<Map<String, Object>> loggingEvents = (List<Map<String, Object>>) data.get ( "loggingEvents" );
    // The log attachment also needs a non-empty list. Each event becomes one line of formatted
    // timestamp, priority and message, and a null priority or message appears as the text null
    // through StringBuilder.append.
    if ( rule.isAttachLog () && loggingEvents != null && !loggingEvents.isEmpty () )
    {
      StringBuilder text = new StringBuilder ();
      for ( Map<String, Object> loggingEvent : loggingEvents )
      {
        Long timestamp = (Long) loggingEvent.get ( "timestamp" );
        text.append ( timestamp == null ? "" : dateFormat.format ( new Date ( timestamp ) ) ).append ( ' ' )
          .append ( loggingEvent.get ( "priority" ) ).append ( ' ' ).append ( loggingEvent.get ( "message" ) )
          .append ( '\n' );
      }
      addAttachment ( attachments, "log.txt", text.toString () );
    }
    if ( rule.isAttachException () )
    {
      addAttachment ( attachments, "exception.txt", (String) data.get ( "exception" ) );
    }
    message.setAttachments ( attachments );
    return message;
  }

  /**
   * Adds a text attachment of the contents unless they are null.
   */
  private static void addAttachment ( List<MessageAttachment> attachments, String name, String contents )
  {
    if ( contents != null )
    {
      MessageAttachment attachment = new MessageAttachment ();
      attachment.setName ( name );
      attachment.setMimeType ( TEXT_MIME_TYPE );
      attachment.setContents ( contents );
      attachments.add ( attachment );
    }
  }

  /**
   * @return the rule's values of the {@link #COLUMNS}, in their order
   */
  private static List<Object> toColumnValues ( QuartzExecNotificationRule rule )
  {
    // The statuses are stored as their value() strings joined by commas, the form that mapRow
    // splits and parses back. An empty set is stored as an empty string.
    List<String> execStatuses = new ArrayList<> ();
    for ( ExecStatus execStatus : rule.getExecStatuses () )
    {
      execStatuses.add ( execStatus.value () );
    }
    // Wrapped in an ArrayList because Arrays.asList is fixed-size and updateNotificationRule
    // appends further parameters. The from and to times are stored as strings through
    // DayTimeConverter.
    return new ArrayList<> ( Arrays.asList ( rule.getSchedulerObjectName (), rule.getName (), rule.getJobGroupName (),
      rule.getJobName (), rule.getTriggerGroupName (), rule.getTriggerName (), rule.isEnabled (),
      DayTimeConverter.INSTANCE.toString ( rule.getEnabledFromTime () ),
      DayTimeConverter.INSTANCE.toString ( rule.getEnabledToTime () ), String.join ( ",", execStatuses ),
      rule.getMessageChannelProfileId (), rule.getRecipients (), rule.getSubjectTemplate (), rule.getBodyTemplate (),
      rule.isAttachResult (), rule.isAttachUserData (), rule.isAttachLog (), rule.isAttachException () ) );
  }

  private static QuartzExecNotificationRule mapRow ( ResultSet rs )
    throws SQLException
  {
    QuartzExecNotificationRule rule = new QuartzExecNotificationRule ();
    rule.setId ( rs.getLong ( "id" ) );
    rule.setSchedulerObjectName ( rs.getString ( "sched_object_name" ) );
    rule.setName ( rs.getString ( "name" ) );
    rule.setJobGroupName ( rs.getString ( "job_group_name" ) );
    rule.setJobName ( rs.getString ( "job_name" ) );
    rule.setTriggerGroupName ( rs.getString ( "trigger_group_name" ) );
    rule.setTriggerName ( rs.getString ( "trigger_name" ) );
    rule.setEnabled ( rs.getBoolean ( "enabled" ) );
    rule.setEnabledFromTime ( DayTimeConverter.INSTANCE.fromString ( rs.getString ( "enabled_from_time" ) ) );
    rule.setEnabledToTime ( DayTimeConverter.INSTANCE.fromString ( rs.getString ( "enabled_to_time" ) ) );
    // Splitting an empty string yields one empty element, which the isEmpty test drops, so a rule
    // stored with no statuses reads back with none.
    for ( String execStatus : rs.getString ( "exec_statuses" ).split ( "," ) )
    {
      if ( !execStatus.isEmpty () )
      {
        rule.getExecStatuses ().add ( ExecStatus.fromValue ( execStatus ) );
      }
    }
    // Read with getObject so that a NULL column stays null instead of the 0 that getLong would
    // give.
    rule.setMessageChannelProfileId ( (Long) rs.getObject ( "msg_channel_profile_id" ) );
    rule.setRecipients ( rs.getString ( "recipients" ) );
    rule.setSubjectTemplate ( rs.getString ( "subject_template" ) );
    rule.setBodyTemplate ( rs.getString ( "body_template" ) );
    rule.setAttachResult ( rs.getBoolean ( "attach_result" ) );
    rule.setAttachUserData ( rs.getBoolean ( "attach_user_data" ) );
    rule.setAttachLog ( rs.getBoolean ( "attach_log" ) );
    rule.setAttachException ( rs.getBoolean ( "attach_exception" ) );
    return rule;
  }

  /**
   * @return the condition that the column holds the value (a parameter added to the arguments) or
   *         is null for a null value
   */
  private static String equalsOrNull ( String column, String value, List<Object> args )
  {
    // A SQL comparison with NULL is never true, so a null key needs IS NULL. Only a non-null value
    // adds a placeholder and an argument, which keeps args aligned with the SQL.
    if ( value == null )
    {
      return column + " IS NULL";
    }
    args.add ( value );
    return column + " = ?";
  }

  /**
   * @throws LicenseException unless the licence feature Quartz/ExecutionNotifications is on
   */
  private void checkLicensed ()
  {
    if ( !licensedProductFeatures.isFeatureEnabled ( "Quartz", "ExecutionNotifications" ) )
    {
      throw new LicenseException (
        "The licence does not include the execution notifications (Quartz/ExecutionNotifications)." );
    }
  }
}
