/*
 * Reads and writes rows of the audit_trail table through a JdbcTemplate. Each public read builds
 * an SQL condition and its positional arguments and passes them to getEntries, which adds the
 * period bounds, orders rows newest first and runs each mapped row through the filter query
 * matcher until the limit of matches is reached. The public writes resolve the user and, for
 * Quartz operations, the target object, then meet in the private addEntry. That method stamps the
 * time, cuts text to its column length, and logs a DataAccessException instead of throwing it. A
 * row is a Quartz entry exactly when its sched_object_name is not null.
 */
package com.selnotec.core.audit;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.core.filter.FilterQueryMatcher;
import com.selnotec.core.security.CurrentUser;
import com.selnotec.domain.model.audit.AuditTrailEntry;
import com.selnotec.domain.model.audit.AuditTrailEntryCategory;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzAuditTrailEntry;
import com.selnotec.domain.model.security.UserProfile;
import com.selnotec.domain.type.TimePeriod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * {@link IAuditTrailService} over the audit_trail table.
 */
public class AuditTrailService
  implements IAuditTrailService
{
  /**
   * The most entries a read returns when the caller gives no limit.
   */
  public static final int DEFAULT_MAX_FETCH_SIZE = 1000;

  private static final Logger log = LoggerFactory.getLogger ( AuditTrailService.class );

  /**
   * Ends in a space so that getEntries can append "WHERE ..." or " ORDER BY ..." directly.
   */
  private static final String SELECT_SQL = "SELECT id, created_at, user_id, username, category, operation, " +
    "target_object_id, target_object_name, details, sched_object_name, connection_id, job_group_name, job_name, " +
    "trigger_group_name, trigger_name FROM audit_trail ";

  private static final RowMapper<AuditTrailEntry> ENTRY_MAPPER = new RowMapper<AuditTrailEntry> ()
  {
    @Override
    public AuditTrailEntry mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      // an entry with a scheduler object name is of a Quartz operation
      String schedulerObjectName = rs.getString ( "sched_object_name" );
      // The row's sched_object_name decides the subclass, and later reads rely on it: the Quartz
      // columns are only read into a QuartzAuditTrailEntry.
      AuditTrailEntry entry = schedulerObjectName == null ? new AuditTrailEntry () : new QuartzAuditTrailEntry ();
      entry.setId ( rs.getLong ( "id" ) );
      entry.setTimestamp ( DateTimeUtils.date2Calendar ( rs.getTimestamp ( "created_at" ), TimeZone.getDefault () ) );
      // getLong gives 0 for an SQL NULL, so wasNull is checked right after the read to tell a
      // missing user from user id 0; connection_id below is read the same way.
      long userId = rs.getLong ( "user_id" );
      entry.setUserId ( rs.wasNull () ? null : userId );
      entry.setUsername ( rs.getString ( "username" ) );
      // Enum.valueOf throws IllegalArgumentException for a category string that no constant of
      // AuditTrailEntryCategory has, which fails the whole read.
      entry.setCategory ( AuditTrailEntryCategory.valueOf ( rs.getString ( "category" ) ) );
      entry.setOperation ( rs.getString ( "operation" ) );
      entry.setTargetObjectId ( rs.getString ( "target_object_id" ) );
      entry.setTargetObjectName ( rs.getString ( "target_object_name" ) );
      entry.setDetails ( rs.getString ( "details" ) );
      if ( entry instanceof QuartzAuditTrailEntry )
      {
        QuartzAuditTrailEntry quartzEntry = (QuartzAuditTrailEntry) entry;
        quartzEntry.setSchedulerObjectName ( schedulerObjectName );
        long connectionId = rs.getLong ( "connection_id" );
        quartzEntry.setConnectionId ( rs.wasNull () ? null : connectionId );
        quartzEntry.setJobGroupName ( rs.getString ( "job_group_name" ) );
        quartzEntry.setJobName ( rs.getString ( "job_name" ) );
        quartzEntry.setTriggerGroupName ( rs.getString ( "trigger_group_name" ) );
        quartzEntry.setTriggerName ( rs.getString ( "trigger_name" ) );
      }
      return entry;
    }
  };

  /**
   * Must be set before any read or write; every method uses it.
   */
  private JdbcTemplate jdbcTemplate;

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public List<AuditTrailEntry> getAllEntries ( TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery )
  {
    // A fresh mutable list, since getEntries appends the period's timestamp arguments to it.
    return getEntries ( null, new ArrayList<> (), fetchPeriod, maxFetchSize, filterQuery );
  }

  @Override
  public List<AuditTrailEntry> getEntriesForUser ( Long userId, TimePeriod fetchPeriod, Integer maxFetchSize,
    String filterQuery )
  {
    List<Object> args = new ArrayList<> ();
    args.add ( userId );
    return getEntries ( "user_id = ?", args, fetchPeriod, maxFetchSize, filterQuery );
  }

  @Override
  public List<AuditTrailEntry> getEntriesForSchedulerConnection ( SchedulerConnection connection,
    TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery )
  {
    List<Object> args = new ArrayList<> ();
    args.add ( connection.getId () );
    return getEntries ( "connection_id = ?", args, fetchPeriod, maxFetchSize, filterQuery );
  }

  @Override
  public List<QuartzAuditTrailEntry> getQuartzEntriesForJob ( String schedulerObjectName, String jobGroupName,
    String jobName, TimePeriod fetchPeriod, Integer maxFetchSize, Boolean fetchRelated, String filterQuery )
  {
    List<Object> args = new ArrayList<> ();
    args.add ( schedulerObjectName );
    // Arguments are added in the order of the placeholders: scheduler object name, category,
    // group, name.
    args.add ( AuditTrailEntryCategory.JOB.name () );
    args.add ( jobGroupName );
    args.add ( jobName );
    String condition = "category = ? AND job_group_name = ? AND job_name = ?";
    if ( Boolean.TRUE.equals ( fetchRelated ) )
    {
      // the job's triggers: those that an entry records with the job (their add and update)
      args.add ( AuditTrailEntryCategory.TRIGGER.name () );
      args.add ( jobGroupName );
      args.add ( jobName );
      // AND binds tighter than OR, so this reads as (the job's own entries) OR (trigger entries
      // whose group and name appear on some row of the same scheduler that also names this job).
      // For example, trigger g1.t1 added with job grp.report makes every TRIGGER entry of g1.t1
      // match. The parentheses added below keep the scheduler test on both branches.
      condition = condition + " OR category = ? AND EXISTS (SELECT 1 FROM audit_trail r " +
        "WHERE r.sched_object_name = audit_trail.sched_object_name AND r.job_group_name = ? AND r.job_name = ? " +
        "AND r.trigger_group_name = audit_trail.trigger_group_name AND r.trigger_name = audit_trail.trigger_name)";
    }
    return getQuartzEntries ( "sched_object_name = ? AND (" + condition + ")", args, fetchPeriod, maxFetchSize,
      filterQuery );
  }

  @Override
  public List<QuartzAuditTrailEntry> getQuartzEntriesForTrigger ( String schedulerObjectName,
    String triggerGroupName, String triggerName, TimePeriod fetchPeriod, Integer maxFetchSize, Boolean fetchRelated,
    String filterQuery )
  {
    List<Object> args = new ArrayList<> ();
    args.add ( schedulerObjectName );
    args.add ( AuditTrailEntryCategory.TRIGGER.name () );
    args.add ( triggerGroupName );
    args.add ( triggerName );
    String condition = "category = ? AND trigger_group_name = ? AND trigger_name = ?";
    if ( Boolean.TRUE.equals ( fetchRelated ) )
    {
      // the trigger's job: the one that an entry records with the trigger (its add and update)
      args.add ( AuditTrailEntryCategory.JOB.name () );
      args.add ( triggerGroupName );
      args.add ( triggerName );
      // The mirror of the job query: JOB entries match when some row of the same scheduler names
      // both this trigger and that job.
      condition = condition + " OR category = ? AND EXISTS (SELECT 1 FROM audit_trail r " +
        "WHERE r.sched_object_name = audit_trail.sched_object_name AND r.trigger_group_name = ? " +
        "AND r.trigger_name = ? AND r.job_group_name = audit_trail.job_group_name " +
        "AND r.job_name = audit_trail.job_name)";
    }
    return getQuartzEntries ( "sched_object_name = ? AND (" + condition + ")", args, fetchPeriod, maxFetchSize,
      filterQuery );
  }

  @Override
  public List<QuartzAuditTrailEntry> getQuartzEntriesForTargetObject ( String schedulerObjectName,
    AuditTrailEntryCategory category, String targetObjectId, TimePeriod fetchPeriod, Integer maxFetchSize,
    String filterQuery )
  {
    List<Object> args = new ArrayList<> ();
    args.add ( schedulerObjectName );
    args.add ( category.name () );
    args.add ( targetObjectId );
    // targetObjectId is compared as stored, i.e. "group.name" for jobs and triggers, as
    // addQuartzEntry builds it.
    return getQuartzEntries ( "sched_object_name = ? AND category = ? AND target_object_id = ?", args, fetchPeriod,
      maxFetchSize, filterQuery );
  }

  /**
   * @param condition SQL condition that holds for Quartz entries only
   * @see #getEntries(String, List, TimePeriod, Integer, String)
   */
  @SuppressWarnings ( { "unchecked", "rawtypes" } )
  private List<QuartzAuditTrailEntry> getQuartzEntries ( String condition, List<Object> args, TimePeriod fetchPeriod,
    Integer maxFetchSize, String filterQuery )
  {
    // The raw cast relies on every matched row having a sched_object_name: each caller's condition
    // starts with "sched_object_name = ?", so the mapper built a QuartzAuditTrailEntry for each
    // row.
    return (List) getEntries ( condition, args, fetchPeriod, maxFetchSize, filterQuery );
  }

  /**
   * @param condition SQL condition on the rows, or null
   * @param args the values of the condition's parameters
   * @return the matching entries of the period, newest first, at most maxFetchSize of them
   */
  private List<AuditTrailEntry> getEntries ( String condition, List<Object> args, TimePeriod fetchPeriod,
    Integer maxFetchSize, String filterQuery )
  {
    // parsed before the query runs, so a malformed filter query fails at once
    final FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    // Example: null, 0 or -5 give 1000; 50 gives 50.
    final int limit = maxFetchSize == null || maxFetchSize < 1 ? DEFAULT_MAX_FETCH_SIZE : maxFetchSize;

    List<String> conditions = new ArrayList<> ();
    if ( condition != null )
    {
      conditions.add ( condition );
    }
    // Both bounds are inclusive and each is optional, so a period with only a from date reads up
    // to now.
    if ( fetchPeriod != null && fetchPeriod.getFrom () != null )
    {
      conditions.add ( "created_at >= ?" );
      // Timestamp arguments go after the caller's arguments, in the same order as their
      // conditions, so the placeholders stay aligned.
      args.add ( new Timestamp ( fetchPeriod.getFrom ().getTimeInMillis () ) );
    }
    if ( fetchPeriod != null && fetchPeriod.getTo () != null )
    {
      conditions.add ( "created_at <= ?" );
      args.add ( new Timestamp ( fetchPeriod.getTo ().getTimeInMillis () ) );
    }

    StringBuilder sql = new StringBuilder ( SELECT_SQL );
    // Example: a user condition plus a from date gives "WHERE user_id = ? AND created_at >= ?";
    // with no conditions no WHERE is written.
    for ( int i = 0; i < conditions.size (); i++ )
    {
      sql.append ( i == 0 ? "WHERE " : " AND " ).append ( conditions.get ( i ) );
    }
    // id DESC breaks ties between entries recorded in the same instant, so the order is the same
    // on each read.
    sql.append ( " ORDER BY created_at DESC, id DESC" );

    // rows are read newest first until enough of them match the filter query
    return jdbcTemplate.query ( sql.toString (), new ResultSetExtractor<List<AuditTrailEntry>> ()
    {
      @Override
      public List<AuditTrailEntry> extractData ( ResultSet rs )
        throws SQLException
      {
        List<AuditTrailEntry> entries = new ArrayList<> ();
        int rowNum = 0;
        // The limit counts matches, not rows, and is checked before rs.next, so no row past the
        // last match is fetched. With a selective filter the whole period may be read.
        while ( entries.size () < limit && rs.next () )
        {
          // rowNum counts every row read, including those the filter rejects.
          AuditTrailEntry entry = ENTRY_MAPPER.mapRow ( rs, rowNum++ );
          if ( matcher.matches ( entry ) )
          {
            entries.add ( entry );
          }
        }
        return entries;
      }
    }, args.toArray () );
  }

  @Override
  public void addEntry ( AuditTrailEntryCategory category, String operation, String targetObjectId,
    String targetObjectName, String details )
  {
    // Without an authenticated user, both the user id and the username are recorded as null.
    UserProfile user = CurrentUser.getUserProfile ();
    addEntry ( user == null ? null : user.getUserId (), user == null ? null : user.getUsername (), category, operation,
      targetObjectId, targetObjectName, details );
  }

  @Override
  public void addEntry ( Long userId, String username, AuditTrailEntryCategory category, String operation,
    String targetObjectId, String targetObjectName, String details )
  {
    // Non-Quartz entries leave the scheduler, connection, job and trigger columns null, so they
    // read back as plain AuditTrailEntry.
    addEntry ( userId, username, category, operation, targetObjectId, targetObjectName, details, null, null, null,
      null, null );
  }

  @Override
  public void addQuartzEntry ( SchedulerConnection connection, AuditTrailEntryCategory category, String operation,
    String jobGroupName, String jobName, String triggerGroupName, String triggerName, String details )
  {
    String targetObjectId;
    String targetObjectName;
    switch ( category )
    {
      case JOB:
        // Example: group "DEFAULT" and job "report" give id "DEFAULT.report" and name "report"; no
        // job name gives a null id.
        targetObjectId = jobName == null ? null : jobGroupName + "." + jobName;
        targetObjectName = jobName;
        break;
      case TRIGGER:
        targetObjectId = triggerName == null ? null : triggerGroupName + "." + triggerName;
        targetObjectName = triggerName;
        break;
      case JOB_GROUP:
        targetObjectId = jobGroupName;
        targetObjectName = jobGroupName;
        break;
      case TRIGGER_GROUP:
        targetObjectId = triggerGroupName;
        targetObjectName = triggerGroupName;
        break;
      // Any other category targets the scheduler itself: its object name as id and the
      // connection's name.
      default:
        targetObjectId = connection.getSchedulerObjectName ();
        targetObjectName = connection.getName ();
    }
    UserProfile user = CurrentUser.getUserProfile ();
    // The job and trigger names are stored for every category, which lets the related-entry
    // queries find a trigger through a job row and the reverse.
    addEntry ( user == null ? null : user.getUserId (), user == null ? null : user.getUsername (), category, operation,
      targetObjectId, targetObjectName, details, connection, jobGroupName, jobName, triggerGroupName, triggerName );
  }

  /**
   * @param connection the scheduler connection of a Quartz operation, or null
   */
  private void addEntry ( Long userId, String username, AuditTrailEntryCategory category, String operation,
    String targetObjectId, String targetObjectName, String details, SchedulerConnection connection,
    String jobGroupName, String jobName, String triggerGroupName, String triggerName )
  {
    try
    {
      // The time comes from the application's clock, not the database's. The lengths passed to
      // truncate are those of the table's columns.
      jdbcTemplate.update ( "INSERT INTO audit_trail (created_at, user_id, username, category, operation, " +
          "target_object_id, target_object_name, details, sched_object_name, connection_id, job_group_name, " +
          "job_name, trigger_group_name, trigger_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        new Timestamp ( System.currentTimeMillis () ), userId, truncate ( username, 255 ), category.name (),
        truncate ( operation, 64 ), truncate ( targetObjectId, 255 ), truncate ( targetObjectName, 1000 ),
        truncate ( details, 4000 ), connection == null ? null : connection.getSchedulerObjectName (),
        connection == null ? null : connection.getId (), jobGroupName, jobName, triggerGroupName, triggerName );
      log.debug ( "Audit trail: user {} {} {} {} ({})", username, operation, category, targetObjectName,
        targetObjectId );
    }
    catch ( DataAccessException e )
    {
      // Logged and not rethrown, so the operation being recorded does not fail when recording
      // does.
      log.error ( "Error recording the audit trail entry: user " + username + " " + operation + " " + category + " " +
        targetObjectName + " (" + targetObjectId + ")", e );
    }
  }

  /**
   * @return the text cut to the column's length
   */
  private static String truncate ( String text, int maxLength )
  {
    // Example: a 300-character username is cut to its first 255 characters; null and shorter text
    // pass unchanged.
    return text == null || text.length () <= maxLength ? text : text.substring ( 0, maxLength );
  }
}
