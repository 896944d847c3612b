/*
 * Stores the trigger misfires that agents report and reads them back for a whole scheduler, one
 * job or one trigger. Each public read builds its own SQL condition and argument list, scoped to
 * the connection's id, and passes them to the shared getMisfiredTriggers. That method adds the
 * optional period bounds, orders the rows newest first, keeps only rows that match the filter
 * query, stops at the limit, and maps each row with mapRow into the caller's time zone. The
 * JdbcTemplate must be set before any call.
 */
package com.selnotec.core.scheduler.quartz.misfire;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.core.agent.IAgentNotificationHandler;
import com.selnotec.core.filter.FilterQueryMatcher;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzMisfiredTrigger;
import com.selnotec.domain.type.TimePeriod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * {@link IQuartzMisfiredTriggerService} over the quartz_misfired_triggers table, which it fills as
 * the handler of the agents' trigger misfire notifications.
 */
public class QuartzMisfiredTriggerService
  implements IQuartzMisfiredTriggerService, IAgentNotificationHandler
{
  /**
   * The most misfires a read returns when the caller gives no limit.
   */
  public static final int DEFAULT_MAX_FETCH_SIZE = 1000;

  private static final Logger log = LoggerFactory.getLogger ( QuartzMisfiredTriggerService.class );

  /**
   * The trailing space matters because getMisfiredTriggers appends "WHERE " directly after this
   * text.
   */
  private static final String SELECT_SQL = "SELECT id, connection_id, sched_name, sched_instance_id, " +
    "trigger_group_name, trigger_name, job_group_name, job_name, misfire_instruction, scheduled_fire_time, " +
    "misfired_at FROM quartz_misfired_triggers ";

  private JdbcTemplate jdbcTemplate;

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  /**
   * Stores a misfire notification (type com.selnotec.agent.triggerMisfire) of the connection's
   * scheduler.
   */
  @Override
  public void handleNotification ( SchedulerConnection connection, Map<String, Object> data )
  {
    // The two times must arrive as Long epoch milliseconds; toTimestamp turns a missing one into
    // SQL NULL. The other values are stored exactly as they appear in the map, and a missing key
    // becomes NULL.
    jdbcTemplate.update ( "INSERT INTO quartz_misfired_triggers (connection_id, sched_name, sched_instance_id, " +
        "trigger_group_name, trigger_name, job_group_name, job_name, misfire_instruction, scheduled_fire_time, " +
        "misfired_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      connection.getId (), data.get ( "schedName" ), data.get ( "schedInstanceId" ), data.get ( "triggerGroup" ),
      data.get ( "triggerName" ), data.get ( "jobGroup" ), data.get ( "jobName" ), data.get ( "misfireInstruction" ),
      toTimestamp ( (Long) data.get ( "scheduledFireTime" ) ), toTimestamp ( (Long) data.get ( "misfiredAt" ) ) );
    log.debug ( "Misfire of trigger {}.{} of connection {}", data.get ( "triggerGroup" ), data.get ( "triggerName" ),
      connection.getId () );
  }

  @Override
  public List<QuartzMisfiredTrigger> getMisfiredTriggersForScheduler ( SchedulerConnection connection,
    TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery, TimeZone timeZone )
  {
    // The list is a mutable ArrayList because getMisfiredTriggers appends the period bounds to it
    // after the condition's own values.
    List<Object> args = new ArrayList<> ();
    args.add ( connection.getId () );
    return getMisfiredTriggers ( "connection_id = ?", args, fetchPeriod, maxFetchSize, filterQuery, timeZone );
  }

  @Override
  public List<QuartzMisfiredTrigger> getMisfiredTriggersForJob ( SchedulerConnection connection, String jobGroupName,
    String jobName, TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery, TimeZone timeZone )
  {
    List<Object> args = new ArrayList<> ();
    args.add ( connection.getId () );
    args.add ( jobGroupName );
    args.add ( jobName );
    return getMisfiredTriggers ( "connection_id = ? AND job_group_name = ? AND job_name = ?", args, fetchPeriod,
      maxFetchSize, filterQuery, timeZone );
  }

  @Override
  public List<QuartzMisfiredTrigger> getMisfiredTriggersForTrigger ( SchedulerConnection connection,
    String triggerGroupName, String triggerName, TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery,
    TimeZone timeZone )
  {
    List<Object> args = new ArrayList<> ();
    args.add ( connection.getId () );
    args.add ( triggerGroupName );
    args.add ( triggerName );
    return getMisfiredTriggers ( "connection_id = ? AND trigger_group_name = ? AND trigger_name = ?", args,
      fetchPeriod, maxFetchSize, filterQuery, timeZone );
  }

  /**
   * @param condition SQL condition on the rows
   * @param args the values of the condition's parameters
   * @return the matching misfires of the period, newest first, at most maxFetchSize of them
   */
  private List<QuartzMisfiredTrigger> getMisfiredTriggers ( String condition, List<Object> args,
    TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery, final TimeZone timeZone )
  {
    // parsed before the query runs, so a malformed filter query fails at once
    final FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    // A null, zero or negative limit falls back to the default. For example, 0 gives 1000, -5
    // gives 1000, and 50 stays 50.
    final int limit = maxFetchSize == null || maxFetchSize < 1 ? DEFAULT_MAX_FETCH_SIZE : maxFetchSize;

    // Parameters bind by position, so args must hold the condition's values first, then the "from"
    // bound, then the "to" bound, in the same order the placeholders are appended below.
    StringBuilder sql = new StringBuilder ( SELECT_SQL ).append ( "WHERE " ).append ( condition );
    // Each bound is optional and inclusive. A period with only "from" set selects everything from
    // that instant onward.
    if ( fetchPeriod != null && fetchPeriod.getFrom () != null )
    {
      sql.append ( " AND misfired_at >= ?" );
      args.add ( new Timestamp ( fetchPeriod.getFrom ().getTimeInMillis () ) );
    }
    if ( fetchPeriod != null && fetchPeriod.getTo () != null )
    {
      sql.append ( " AND misfired_at <= ?" );
      args.add ( new Timestamp ( fetchPeriod.getTo ().getTimeInMillis () ) );
    }
    // Sorting on id as well breaks ties between misfires with the same misfired_at, so a limited
    // read returns a stable set.
    sql.append ( " ORDER BY misfired_at DESC, id DESC" );

    // rows are read newest first until enough of them match the filter query
    return jdbcTemplate.query ( sql.toString (), new ResultSetExtractor<List<QuartzMisfiredTrigger>> ()
    {
      @Override
      public List<QuartzMisfiredTrigger> extractData ( ResultSet rs )
        throws SQLException
      {
        List<QuartzMisfiredTrigger> misfiredTriggers = new ArrayList<> ();
        // The size check runs before rs.next(), so no further row is read once the limit is
        // reached. The filter query runs in Java after SQL, so the loop may skip many rows that do
        // not match. For example, with limit 2 and rows A (match), B (no match), C (match), D, it
        // returns A and C and never reads D.
        while ( misfiredTriggers.size () < limit && rs.next () )
        {
          QuartzMisfiredTrigger misfiredTrigger = mapRow ( rs, timeZone );
          if ( matcher.matches ( misfiredTrigger ) )
          {
            misfiredTriggers.add ( misfiredTrigger );
          }
        }
        return misfiredTriggers;
      }
    }, args.toArray () );
  }

  private static QuartzMisfiredTrigger mapRow ( ResultSet rs, TimeZone timeZone )
    throws SQLException
  {
    QuartzMisfiredTrigger misfiredTrigger = new QuartzMisfiredTrigger ();
    misfiredTrigger.setId ( rs.getLong ( "id" ) );
    misfiredTrigger.setConnectionId ( rs.getLong ( "connection_id" ) );
    misfiredTrigger.setSchedName ( rs.getString ( "sched_name" ) );
    misfiredTrigger.setSchedInstanceId ( rs.getString ( "sched_instance_id" ) );
    misfiredTrigger.setTriggerGroupName ( rs.getString ( "trigger_group_name" ) );
    misfiredTrigger.setTriggerName ( rs.getString ( "trigger_name" ) );
    misfiredTrigger.setJobGroupName ( rs.getString ( "job_group_name" ) );
    misfiredTrigger.setJobName ( rs.getString ( "job_name" ) );
    // getObject keeps a NULL instruction as null, whereas getInt would turn it into 0.
    misfiredTrigger.setMisfireInstruction ( (Integer) rs.getObject ( "misfire_instruction" ) );
    // This column can be NULL because handleNotification stores NULL when the notification has no
    // scheduledFireTime.
    Timestamp scheduledFireTime = rs.getTimestamp ( "scheduled_fire_time" );
    misfiredTrigger.setScheduledFireTime (
      scheduledFireTime == null ? null : DateTimeUtils.date2Calendar ( scheduledFireTime, timeZone ) );
    misfiredTrigger.setMisfiredAt ( DateTimeUtils.date2Calendar ( rs.getTimestamp ( "misfired_at" ), timeZone ) );
    return misfiredTrigger;
  }

  private static Timestamp toTimestamp ( Long millis )
  {
    return millis == null ? null : new Timestamp ( millis );
  }
}
