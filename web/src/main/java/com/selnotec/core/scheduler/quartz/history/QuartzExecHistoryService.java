/*
 * Records job executions that agents report and serves them back as filtered lists, single LOB
 * values, logs and CSV exports. handleNotification inserts one quartz_exec_history row, then
 * inserts its log lines keyed by the generated id. The list and export methods share
 * getExecHistory, which builds the SQL from a condition and an optional start-time period, reads
 * newest first and stops once enough rows pass the filter query. Saved logs and exports go to
 * temporary files under random UUID handles, and the handle lookups rebuild the path only after
 * checking the handle's form. Reads check the ExecutionHistory licence; storing notifications and
 * resolving handles do not.
 */
package com.selnotec.core.scheduler.quartz.history;

import com.selnotec.api.web.initializer.IApplicationInitializer;
import com.selnotec.common.DateTimeUtils;
import com.selnotec.core.agent.IAgentNotificationHandler;
import com.selnotec.core.filter.FilterQueryMatcher;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.domain.convert.log.LoggingEventsConverter;
import com.selnotec.domain.model.common.TabularDataExportFormat;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.log.LoggingEvent;
import com.selnotec.domain.model.log.LoggingEventsInfo;
import com.selnotec.domain.model.scheduler.ExecStatus;
import com.selnotec.domain.model.scheduler.ExecType;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecHistory;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecHistoryExportColumn;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDataMap;
import com.selnotec.domain.type.TimePeriod;
import com.selnotec.jmx_connector.RemoteJmxConnector;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.LicenseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.management.ObjectName;

/**
 * {@link IQuartzExecHistoryService} over the quartz_exec_history and quartz_exec_history_log
 * tables, which it fills as the handler of the agents' job execution notifications; the log of a
 * running execution comes from the agent's operation getExecutingJobLoggingEvents. Logs and
 * exports are written to files in the application's temporary directory, named after random
 * handles.
 */
public class QuartzExecHistoryService
  implements IQuartzExecHistoryService, IAgentNotificationHandler
{
  /**
   * The most executions a list returns when the caller gives no limit.
   */
  public static final int DEFAULT_MAX_FETCH_SIZE = 1000;

  private static final Logger log = LoggerFactory.getLogger ( QuartzExecHistoryService.class );

  /**
   * The MBean of the agent on the scheduler's remote JMX server; only getExecutingJobLoggingEvents
   * invokes it.
   */
  private static final String AGENT_OBJECT_NAME = "com.selnotec.agent:type=Agent";

  /**
   * The result, user_data and exception columns are left out so that lists do not load them.
   * getLob fetches result and user data one at a time.
   */
  private static final String SELECT_SQL = "SELECT id, connection_id, sched_object_name, sched_name, " +
    "sched_instance_id, sched_version, job_group_name, job_name, job_class_name, job_class_location, job_data_map, " +
    "trigger_group_name, trigger_name, calendar_name, exec_type, exec_status, started_at, finished_at, duration_ms " +
    "FROM quartz_exec_history ";

  /**
   * The placeholder order of each condition is connection id, then group, then name, and callers
   * pass their arguments in that order.
   */
  private static final String SCHEDULER_CONDITION = "connection_id = ?";
  private static final String JOB_CONDITION = "connection_id = ? AND job_group_name = ? AND job_name = ?";
  private static final String TRIGGER_CONDITION = "connection_id = ? AND trigger_group_name = ? AND trigger_name = ?";

  /**
   * A handle: a random UUID, which keeps the file in the temporary directory.
   */
  private static final Pattern HANDLE_PATTERN =
    Pattern.compile ( "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}" );

  /**
   * RFC 4180 ends records with CRLF, and every line gets it, the last one included.
   */
  private static final String CSV_LINE_END = "\r\n";

  /**
   * Injected collaborators. Each must be set before use, as none is checked for null.
   */
  private IApplicationInitializer applicationInitializer;
  private JdbcTemplate jdbcTemplate;
  private ILicensedProductFeatures licensedProductFeatures;

  public void setApplicationInitializer ( IApplicationInitializer applicationInitializer )
  {
    this.applicationInitializer = applicationInitializer;
  }

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  /**
   * Stores a job execution notification (type com.selnotec.agent.jobExecution) of the connection's
   * scheduler with its log lines.
   */
  @Override
  @SuppressWarnings ( "unchecked" )
  public void handleNotification ( SchedulerConnection connection, Map<String, Object> data )
  {
    // The job data map arrives with string values and may be absent.
    Map<String, String> jobDataMap = (Map<String, String>) data.get ( "jobDataMap" );
    // The exec type travels as an entry in the job data map; a run without that entry is stored as
    // SCHEDULED.
    String execType = jobDataMap == null ? null : jobDataMap.get ( QuartzJobDataMap.EXEC_TYPE );
    Long startedAt = (Long) data.get ( "startedAt" );
    Long finishedAt = (Long) data.get ( "finishedAt" );

    // The values follow the order of the 21 INSERT columns. The job data map is copied into a
    // TreeMap so its JSON lists the keys sorted. Type and status strings pass through their enums
    // before their value is stored. Duration is derived: started 1000 and finished 3500 give 2500
    // ms, and a run with no finish time has no duration.
    final ArgumentPreparedStatementSetter values = new ArgumentPreparedStatementSetter ( new Object[] {
      connection.getId (), data.get ( "schedObjectName" ), data.get ( "schedName" ), data.get ( "schedInstanceId" ),
      data.get ( "schedVersion" ), data.get ( "jobGroupName" ), data.get ( "jobName" ), data.get ( "jobClassName" ),
      data.get ( "jobClassLocation" ),
      jobDataMap == null ? null : SelnoTecJsonSerializer.INSTANCE.serializeObject ( new TreeMap<> ( jobDataMap ) ),
      data.get ( "triggerGroupName" ), data.get ( "triggerName" ), data.get ( "calendarName" ),
      execType == null ? ExecType.SCHEDULED.value () : ExecType.fromValue ( execType ).value (),
      ExecStatus.fromValue ( (String) data.get ( "execStatus" ) ).value (), toTimestamp ( startedAt ),
      toTimestamp ( finishedAt ), finishedAt == null ? null : finishedAt - startedAt, data.get ( "result" ),
      data.get ( "userData" ), data.get ( "exception" ) } );
    KeyHolder keyHolder = new GeneratedKeyHolder ();
    jdbcTemplate.update ( con ->
    {
      PreparedStatement ps = con.prepareStatement ( "INSERT INTO quartz_exec_history (connection_id, " +
        "sched_object_name, sched_name, sched_instance_id, sched_version, job_group_name, job_name, job_class_name, " +
        "job_class_location, job_data_map, trigger_group_name, trigger_name, calendar_name, exec_type, exec_status, " +
        "started_at, finished_at, duration_ms, result, user_data, exception) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { "id" } );
      values.setValues ( ps );
      return ps;
    }, keyHolder );
    // The generated id is needed before the log lines are inserted, because they reference it.
    long execHistoryId = keyHolder.getKey ().longValue ();

    List<Map<String, Object>> loggingEvents = (List<Map<String, Object>>) data.get ( "loggingEvents" );
    if ( loggingEvents != null && !loggingEvents.isEmpty () )
    {
      List<Object[]> rows = new ArrayList<> ();
      for ( Map<String, Object> loggingEvent : loggingEvents )
      {
        // seq is the list size before the add, so lines get 0, 1, 2 and so on in the order
        // received, which is the order getLog returns them.
        rows.add ( new Object[] { execHistoryId, rows.size (), loggingEvent.get ( "priority" ),
          toTimestamp ( (Long) loggingEvent.get ( "timestamp" ) ), loggingEvent.get ( "message" ) } );
      }
      // All lines are inserted in one batch; with no lines nothing is inserted.
      jdbcTemplate.batchUpdate ( "INSERT INTO quartz_exec_history_log (exec_history_id, seq, priority, logged_at, " +
        "message) VALUES (?, ?, ?, ?, ?)", rows );
    }
    log.debug ( "Execution {} of job {}.{} of connection {}", execHistoryId, data.get ( "jobGroupName" ),
      data.get ( "jobName" ), connection.getId () );
  }

  @Override
  public List<QuartzExecHistory> getExecHistoryForScheduler ( SchedulerConnection connection, TimePeriod fetchPeriod,
    Integer maxFetchSize, String filterQuery )
  {
    // Times are returned in the period's zone, so they read in the zone the caller used for the
    // bounds.
    return getExecHistory ( SCHEDULER_CONDITION, fetchPeriod, maxFetchSize, filterQuery, getTimeZone ( fetchPeriod ),
      connection.getId () );
  }

  @Override
  public List<QuartzExecHistory> getExecHistoryForJob ( SchedulerConnection connection, String jobGroupName,
    String jobName, TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery )
  {
    return getExecHistory ( JOB_CONDITION, fetchPeriod, maxFetchSize, filterQuery, getTimeZone ( fetchPeriod ),
      connection.getId (), jobGroupName, jobName );
  }

  @Override
  public List<QuartzExecHistory> getExecHistoryForTrigger ( SchedulerConnection connection, String triggerGroupName,
    String triggerName, TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery )
  {
    return getExecHistory ( TRIGGER_CONDITION, fetchPeriod, maxFetchSize, filterQuery, getTimeZone ( fetchPeriod ),
      connection.getId (), triggerGroupName, triggerName );
  }

  @Override
  public String getResult ( SchedulerConnection connection, Long execHistoryId )
  {
    // The column name is fixed here because getLob places it directly into the SQL.
    return getLob ( "result", connection, execHistoryId );
  }

  @Override
  public String getUserData ( SchedulerConnection connection, Long execHistoryId )
  {
    return getLob ( "user_data", connection, execHistoryId );
  }

  @Override
  public List<LoggingEvent> getLog ( SchedulerConnection connection, Long execHistoryId )
  {
    checkLicensed ();
    // The join lets the connection_id check cover the log, so an id of another connection gives an
    // empty list.
    return jdbcTemplate.query ( "SELECT l.priority, l.logged_at, l.message FROM quartz_exec_history_log l " +
        "JOIN quartz_exec_history h ON h.id = l.exec_history_id WHERE h.id = ? AND h.connection_id = ? ORDER BY l.seq",
      ( rs, rowNum ) ->
      {
        LoggingEvent loggingEvent = new LoggingEvent ();
        loggingEvent.setPriority ( rs.getString ( "priority" ) );
        Timestamp loggedAt = rs.getTimestamp ( "logged_at" );
        // A NULL logged_at stays a null timestamp; every other value is converted to the JVM's
        // default zone.
        loggingEvent.setTimestamp ( loggedAt == null ? null : DateTimeUtils.date2Calendar ( loggedAt,
          TimeZone.getDefault () ) );
        loggingEvent.setMessage ( rs.getString ( "message" ) );
        return loggingEvent;
      }, execHistoryId, connection.getId () );
  }

  @Override
  public String saveLog ( SchedulerConnection connection, Long execHistoryId )
  {
    // The log is read with getLog's licence check and then written under a new handle.
    return writeLogFile ( getLog ( connection, execHistoryId ) );
  }

  @Override
  public File getLogFileForHandle ( String handle )
  {
    // Yields exec-log-<handle>.txt in the temporary directory, with no licence check and no check
    // that the file exists.
    return getTempFile ( "exec-log-", handle, ".txt" );
  }

  @Override
  public String exportExecHistoryForScheduler ( SchedulerConnection connection, TabularDataExportFormat exportFormat,
    List<QuartzExecHistoryExportColumn> exportColumns, TimePeriod exportPeriod, String filterQuery,
    String applicationUrl )
  {
    // Integer.MAX_VALUE as the limit lets an export take every matching row.
    return export ( exportFormat, exportColumns, applicationUrl, getExecHistory ( SCHEDULER_CONDITION, exportPeriod,
      Integer.MAX_VALUE, filterQuery, getTimeZone ( exportPeriod ), connection.getId () ) );
  }

  @Override
  public String exportExecHistoryForJob ( SchedulerConnection connection, String jobGroupName, String jobName,
    TabularDataExportFormat exportFormat, List<QuartzExecHistoryExportColumn> exportColumns, TimePeriod exportPeriod,
    String filterQuery, String applicationUrl )
  {
    return export ( exportFormat, exportColumns, applicationUrl, getExecHistory ( JOB_CONDITION, exportPeriod,
      Integer.MAX_VALUE, filterQuery, getTimeZone ( exportPeriod ), connection.getId (), jobGroupName, jobName ) );
  }

  @Override
  public String exportExecHistoryForTrigger ( SchedulerConnection connection, String triggerGroupName,
    String triggerName, TabularDataExportFormat exportFormat, List<QuartzExecHistoryExportColumn> exportColumns,
    TimePeriod exportPeriod, String filterQuery, String applicationUrl )
  {
    return export ( exportFormat, exportColumns, applicationUrl, getExecHistory ( TRIGGER_CONDITION, exportPeriod,
      Integer.MAX_VALUE, filterQuery, getTimeZone ( exportPeriod ), connection.getId (), triggerGroupName,
      triggerName ) );
  }

  @Override
  public File getExportFileForHandle ( TabularDataExportFormat exportFormat, String handle )
  {
    // The enum name lowercased with Locale.ROOT gives the extension, so CSV gives .csv whatever
    // the default locale's case rules are.
    return getTempFile ( "exec-history-", handle, "." + exportFormat.name ().toLowerCase ( Locale.ROOT ) );
  }

  @Override
  @SuppressWarnings ( "unchecked" )
  public LoggingEventsInfo getExecutingJobLoggingEvents ( SchedulerConnection connection, String jobExecutionId,
    Integer fromIndex )
  {
    checkLicensed ();
    // The arguments match the signature below: the scheduler object name, the fire instance id and
    // an int start index, 0 when none is given.
    Object[] params = { connection.getSchedulerObjectName (), jobExecutionId, fromIndex == null ? 0 : fromIndex };
    Map<String, Object> data = RemoteJmxConnector.execute ( connection.getRemoteJmxService (),
      c -> (Map<String, Object>) c.invoke ( new ObjectName ( AGENT_OBJECT_NAME ), "getExecutingJobLoggingEvents",
        params, new String[] { String.class.getName (), String.class.getName (), int.class.getName () } ) );

    LoggingEventsInfo loggingEventsInfo = new LoggingEventsInfo ();
    // The agent's reply carries events, nextIndex and executing, and each event's timestamp is in
    // epoch milliseconds.
    for ( Map<String, Object> eventData : (List<Map<String, Object>>) data.get ( "events" ) )
    {
      LoggingEvent loggingEvent = new LoggingEvent ();
      loggingEvent.setPriority ( (String) eventData.get ( "priority" ) );
      loggingEvent.setMessage ( (String) eventData.get ( "message" ) );
      loggingEvent.setTimestamp ( DateTimeUtils.date2Calendar ( new Date ( (Long) eventData.get ( "timestamp" ) ),
        TimeZone.getDefault () ) );
      loggingEventsInfo.getEvents ().add ( loggingEvent );
    }
    // The caller passes nextIndex as fromIndex on the next call to get only the newer lines.
    loggingEventsInfo.setNextIndex ( (Integer) data.get ( "nextIndex" ) );
    loggingEventsInfo.setExecuting ( (Boolean) data.get ( "executing" ) );
    return loggingEventsInfo;
  }

  @Override
  public String saveExecutingJobLog ( SchedulerConnection connection, String jobExecutionId )
  {
    // Index 0 fetches every line logged so far, not just the newest ones.
    return writeLogFile ( getExecutingJobLoggingEvents ( connection, jobExecutionId, 0 ).getEvents () );
  }

  /**
   * @param condition SQL condition on the rows
   * @param timeZone the time zone of the returned times
   * @param conditionArgs the values of the condition's parameters
   * @return the matching executions that started in the period, newest first, at most maxFetchSize
   *         of them
   */
  private List<QuartzExecHistory> getExecHistory ( String condition, TimePeriod fetchPeriod, Integer maxFetchSize,
    String filterQuery, final TimeZone timeZone, Object... conditionArgs )
  {
    checkLicensed ();
    // parsed before the query runs, so a malformed filter query fails at once
    final FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    // A missing or non-positive limit falls back to the default: 0 gives 1000, and 50 gives 50.
    final int limit = maxFetchSize == null || maxFetchSize < 1 ? DEFAULT_MAX_FETCH_SIZE : maxFetchSize;

    // Condition arguments come first, then the from and to bounds, which matches the placeholder
    // order of the SQL built below.
    List<Object> args = new ArrayList<> ();
    for ( Object conditionArg : conditionArgs )
    {
      args.add ( conditionArg );
    }
    StringBuilder sql = new StringBuilder ( SELECT_SQL ).append ( "WHERE " ).append ( condition );
    if ( fetchPeriod != null && fetchPeriod.getFrom () != null )
    {
      // Both bounds are inclusive and compare start times only, so a run that started before the
      // period and finished within it is left out.
      sql.append ( " AND started_at >= ?" );
      args.add ( new Timestamp ( fetchPeriod.getFrom ().getTimeInMillis () ) );
    }
    if ( fetchPeriod != null && fetchPeriod.getTo () != null )
    {
      sql.append ( " AND started_at <= ?" );
      args.add ( new Timestamp ( fetchPeriod.getTo ().getTimeInMillis () ) );
    }
    // Ordering by id breaks ties between equal start times, which keeps the order stable.
    sql.append ( " ORDER BY started_at DESC, id DESC" );

    // rows are read newest first until enough of them match the filter query
    return jdbcTemplate.query ( sql.toString (), new ResultSetExtractor<List<QuartzExecHistory>> ()
    {
      @Override
      public List<QuartzExecHistory> extractData ( ResultSet rs )
        throws SQLException
      {
        List<QuartzExecHistory> execHistoryItems = new ArrayList<> ();
        // The limit counts matches, not rows. With limit 2 and rows A (no match), B, C and D, the
        // result is B and C, and D is never read.
        while ( execHistoryItems.size () < limit && rs.next () )
        {
          QuartzExecHistory execHistory = mapRow ( rs, timeZone );
          if ( matcher.matches ( execHistory ) )
          {
            execHistoryItems.add ( execHistory );
          }
        }
        return execHistoryItems;
      }
    }, args.toArray () );
  }

  private static QuartzExecHistory mapRow ( ResultSet rs, TimeZone timeZone )
    throws SQLException
  {
    QuartzExecHistory execHistory = new QuartzExecHistory ();
    execHistory.setId ( rs.getLong ( "id" ) );
    execHistory.setConnectionId ( rs.getLong ( "connection_id" ) );
    execHistory.setSchedObjectName ( rs.getString ( "sched_object_name" ) );
    execHistory.setSchedName ( rs.getString ( "sched_name" ) );
    execHistory.setSchedInstanceId ( rs.getString ( "sched_instance_id" ) );
    execHistory.setSchedVersion ( rs.getString ( "sched_version" ) );
    execHistory.setJobGroupName ( rs.getString ( "job_group_name" ) );
    execHistory.setJobName ( rs.getString ( "job_name" ) );
    execHistory.setJobClassName ( rs.getString ( "job_class_name" ) );
    execHistory.setJobClassLocation ( rs.getString ( "job_class_location" ) );
    String jobDataMap = rs.getString ( "job_data_map" );
    // Unlike the chain service's mapping, a missing job data map stays null here.
    execHistory.setJobDataMap ( jobDataMap == null ? null :
      SelnoTecJsonSerializer.INSTANCE.deserializeObject ( jobDataMap, QuartzJobDataMap.class ) );
    execHistory.setTriggerGroupName ( rs.getString ( "trigger_group_name" ) );
    execHistory.setTriggerName ( rs.getString ( "trigger_name" ) );
    execHistory.setCalendarName ( rs.getString ( "calendar_name" ) );
    String execType = rs.getString ( "exec_type" );
    execHistory.setExecType ( execType == null ? null : ExecType.fromValue ( execType ) );
    execHistory.setExecStatus ( ExecStatus.fromValue ( rs.getString ( "exec_status" ) ) );
    // Stored instants are expressed in the requested zone; the instant itself does not change.
    execHistory.setStartedAt ( DateTimeUtils.date2Calendar ( rs.getTimestamp ( "started_at" ), timeZone ) );
    Timestamp finishedAt = rs.getTimestamp ( "finished_at" );
    execHistory.setFinishedAt ( finishedAt == null ? null : DateTimeUtils.date2Calendar ( finishedAt, timeZone ) );
    // getObject keeps SQL NULL as null, where getLong would turn it into 0.
    execHistory.setDuration ( (Long) rs.getObject ( "duration_ms" ) );
    return execHistory;
  }

  /**
   * @param column the LOB column: result or user_data
   * @return the column's value in the connection's execution, null if there is no such execution
   */
  private String getLob ( String column, SchedulerConnection connection, Long execHistoryId )
  {
    checkLicensed ();
    // queryForList returns one element per row. No row gives null, and a row whose column is NULL
    // also gives null.
    List<String> values = jdbcTemplate.queryForList ( "SELECT " + column + " FROM quartz_exec_history " +
      "WHERE id = ? AND connection_id = ?", String.class, execHistoryId, connection.getId () );
    return values.isEmpty () ? null : values.get ( 0 );
  }

  /**
   * Writes the executions as CSV (RFC 4180): a header line with the columns' values, then a line per
   * execution; the times in ISO 8601 with their offset, the log, result and user data as links of
   * the form {applicationUrl}/scheduler/quartz/execHistory/{connectionId}/{log|result|userData}/{id}.
   *
   * @return the handle of the file
   */
  private String export ( TabularDataExportFormat exportFormat, List<QuartzExecHistoryExportColumn> exportColumns,
    String applicationUrl, List<QuartzExecHistory> execHistoryItems )
  {
    // Only CSV is written; any other format fails before anything is built.
    if ( exportFormat != TabularDataExportFormat.CSV )
    {
      throw new IllegalArgumentException ( "Unsupported export format: " + exportFormat );
    }

    StringBuilder csv = new StringBuilder ();
    List<String> fields = new ArrayList<> ();
    for ( QuartzExecHistoryExportColumn exportColumn : exportColumns )
    {
      fields.add ( exportColumn.value () );
    }
    // The header holds each column's value string, in the caller's order.
    appendCsvLine ( csv, fields );
    for ( QuartzExecHistory execHistory : execHistoryItems )
    {
      fields.clear ();
      for ( QuartzExecHistoryExportColumn exportColumn : exportColumns )
      {
        Object value = getColumnValue ( execHistory, exportColumn, applicationUrl );
        // Nulls become empty fields, and calendars are formatted in their own zone, which is the
        // export period's zone. Every other value uses toString, so a duration of 2500 becomes
        // 2500.
        fields.add ( value == null ? "" : value instanceof Calendar ? DateTimeUtils.formatTimestampIso8601 (
          ( (Calendar) value ).getTimeInMillis (), ( (Calendar) value ).getTimeZone (), true, true ) :
          value.toString () );
      }
      appendCsvLine ( csv, fields );
    }

    // A new random UUID gives each export its own file.
    String handle = UUID.randomUUID ().toString ();
    writeFile ( getExportFileForHandle ( exportFormat, handle ), csv.toString () );
    return handle;
  }

  private static Object getColumnValue ( QuartzExecHistory execHistory, QuartzExecHistoryExportColumn exportColumn,
    String applicationUrl )
  {
    switch ( exportColumn )
    {
      case ID:
        return execHistory.getId ();
      case CONNECTION_ID:
        return execHistory.getConnectionId ();
      case SCHED_OBJECT_NAME:
        return execHistory.getSchedObjectName ();
      case SCHED_NAME:
        return execHistory.getSchedName ();
      case SCHED_INSTANCE_ID:
        return execHistory.getSchedInstanceId ();
      case SCHED_VERSION:
        return execHistory.getSchedVersion ();
      case JOB_GROUP_NAME:
        return execHistory.getJobGroupName ();
      case JOB_NAME:
        return execHistory.getJobName ();
      case JOB_CLASS_NAME:
        return execHistory.getJobClassName ();
      case JOB_CLASS_LOCATION:
        return execHistory.getJobClassLocation ();
      case JOB_DATA_MAP:
        return execHistory.getJobDataMap ();
      case TRIGGER_GROUP_NAME:
        return execHistory.getTriggerGroupName ();
      case TRIGGER_NAME:
        return execHistory.getTriggerName ();
      case CALENDAR_NAME:
        return execHistory.getCalendarName ();
      case EXEC_TYPE:
        return execHistory.getExecType ();
      case EXEC_STATUS:
        return execHistory.getExecStatus ();
      case STARTED_AT:
        return execHistory.getStartedAt ();
      case FINISHED_AT:
        return execHistory.getFinishedAt ();
      case DURATION:
        return execHistory.getDuration ();
      // Any column without its own case gets a link. For example, URL A, connection 3, id 42 and
      // column value log give A/scheduler/quartz/execHistory/3/log/42.
      default:
        // LOG, RESULT, USER_DATA: their values are the LOB types of the download URL
        return applicationUrl + "/scheduler/quartz/execHistory/" + execHistory.getConnectionId () + "/" +
          exportColumn.value () + "/" + execHistory.getId ();
    }
  }

  /**
   * Appends the fields as a CSV line; a field with a comma, double quote or line break is quoted,
   * its double quotes doubled.
   */
  private static void appendCsvLine ( StringBuilder csv, List<String> fields )
  {
    for ( int i = 0; i < fields.size (); i++ )
    {
      String field = fields.get ( i );
      if ( i > 0 )
      {
        csv.append ( ',' );
      }
      // The field a,"b" becomes "a,""b""". An empty field, such as one from a null value, stays
      // unquoted.
      if ( field.indexOf ( ',' ) >= 0 || field.indexOf ( '"' ) >= 0 || field.indexOf ( '\r' ) >= 0 ||
        field.indexOf ( '\n' ) >= 0 )
      {
        csv.append ( '"' ).append ( field.replace ( "\"", "\"\"" ) ).append ( '"' );
      }
      else
      {
        csv.append ( field );
      }
    }
    csv.append ( CSV_LINE_END );
  }

  /**
   * @return the handle of the file the log was written to as text
   */
  private String writeLogFile ( List<LoggingEvent> loggingEvents )
  {
    // Each saved log gets its own file under a new handle.
    String handle = UUID.randomUUID ().toString ();
    writeFile ( getLogFileForHandle ( handle ), LoggingEventsConverter.INSTANCE.toText ( loggingEvents ) );
    return handle;
  }

  private static void writeFile ( File file, String text )
  {
    try
    {
      // The temporary directory is created if it is missing. Files.write then creates or truncates
      // the file and writes the UTF-8 bytes.
      Files.createDirectories ( file.getParentFile ().toPath () );
      Files.write ( file.toPath (), text.getBytes ( StandardCharsets.UTF_8 ) );
    }
    catch ( IOException e )
    {
      // The IOException is wrapped as unchecked, so the interface methods declare no checked
      // exception.
      throw new UncheckedIOException ( "Cannot write: " + file, e );
    }
  }

  /**
   * @throws IllegalArgumentException if the handle is no handle this service gives
   */
  private File getTempFile ( String prefix, String handle, String suffix )
  {
    // Null is rejected first because Pattern.matcher does not accept null. Anything but a
    // lowercase UUID fails, so a handle such as ../x cannot point outside the directory.
    if ( handle == null || !HANDLE_PATTERN.matcher ( handle ).matches () )
    {
      throw new IllegalArgumentException ( "Invalid handle: " + handle );
    }
    return new File ( applicationInitializer.getTempDir (), prefix + handle + suffix );
  }

  /**
   * @throws LicenseException unless the licence feature Quartz/ExecutionHistory is on
   */
  private void checkLicensed ()
  {
    // Called at the start of each licensed read; notification handling and the handle lookups do
    // not call it.
    if ( !licensedProductFeatures.isFeatureEnabled ( "Quartz", "ExecutionHistory" ) )
    {
      throw new LicenseException ( "The licence does not include the execution history (Quartz/ExecutionHistory)." );
    }
  }


  /**
   * @return the time zone of the period's bounds, else the JVM's default time zone
   */
  private static TimeZone getTimeZone ( TimePeriod period )
  {
    // The from bound wins when both bounds are set.
    if ( period != null && period.getFrom () != null )
    {
      return period.getFrom ().getTimeZone ();
    }
    if ( period != null && period.getTo () != null )
    {
      return period.getTo ().getTimeZone ();
    }
    return TimeZone.getDefault ();
  }

  private static Timestamp toTimestamp ( Long millis )
  {
    // Keeps absent times, such as the finish of an unfinished run, as NULL.
    return millis == null ? null : new Timestamp ( millis );
  }
}
