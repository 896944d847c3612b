/*
 * Computes a connection's execution statistics from the quartz_exec_history table with aggregate
 * SQL, in two ways. A per-part series runs one STAT_SQL query for each part of the period, and
 * each query returns one aggregate row. A top list runs one grouped query over the whole period,
 * ranked by a HAVING and ORDER BY suffix and cut to the limit while the rows are read. Both build
 * their parameters with args, which puts the STAT_SQL parameters before those of any extra
 * condition, and both map rows with mapStatColumns. Each public method checks the licence before
 * any other work.
 */
package com.selnotec.core.scheduler.quartz.stats;

import com.selnotec.core.util.ChartTimePeriodHelper;
import com.selnotec.domain.model.common.TimePeriodLength;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.ExecStatus;
import com.selnotec.domain.model.scheduler.quartz.stats.QuartzExecStatData;
import com.selnotec.domain.type.FixedTimePeriod;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.LicenseException;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * {@link IQuartzExecStatisticsService} over the quartz_exec_history table. The periods are those of
 * the JVM's default time zone, as the methods take none.
 */
public class QuartzExecStatisticsService
  implements IQuartzExecStatisticsService
{
  /**
   * The most jobs or triggers a top list returns when the caller gives no limit.
   */
  public static final int DEFAULT_MAX_RESULTS = 10;

  /**
   * The statistics of the executions of a connection started in a time range; the parameters are
   * the statuses SUCCESS, ERROR and VETO, the connection's id and the range's start (included) and
   * end (excluded).
   */
  private static final String STAT_SQL = "SUM(CASE WHEN exec_status = ? THEN 1 ELSE 0 END) AS success_count, " +
    "SUM(CASE WHEN exec_status = ? THEN 1 ELSE 0 END) AS error_count, " +
    "SUM(CASE WHEN exec_status = ? THEN 1 ELSE 0 END) AS veto_count, COUNT(duration_ms) AS duration_count, " +
    "MIN(duration_ms) AS min_duration, MAX(duration_ms) AS max_duration, SUM(duration_ms) AS total_duration " +
    "FROM quartz_exec_history WHERE connection_id = ? AND started_at >= ? AND started_at < ?";

  /**
   * Ranks by the number of executions, vetoed ones without a duration included. The key columns
   * are appended after it as tiebreaks, e.g. ORDER BY COUNT(*) DESC, job_group_name, job_name.
   */
  private static final String MOST_FREQUENT_ORDER_SQL = " ORDER BY COUNT(*) DESC";
  /**
   * HAVING drops groups in which no execution has a duration, whose average would be NULL, before
   * ranking by ascending average.
   */
  private static final String FASTEST_ORDER_SQL = " HAVING COUNT(duration_ms) > 0 ORDER BY AVG(duration_ms)";
  private static final String SLOWEST_ORDER_SQL = " HAVING COUNT(duration_ms) > 0 ORDER BY AVG(duration_ms) DESC";

  /**
   * queryForObject needs exactly one row. An aggregate without GROUP BY returns one even when no
   * execution falls in the range, and its NULL sums then read as 0 through getInt.
   */
  private static final RowMapper<QuartzExecStatData> STAT_ROW_MAPPER = new RowMapper<QuartzExecStatData> ()
  {
    @Override
    public QuartzExecStatData mapRow ( ResultSet rs, int rowNum )
      throws SQLException
    {
      return mapStatColumns ( rs );
    }
  };

  private JdbcTemplate jdbcTemplate;
  private ILicensedProductFeatures licensedProductFeatures;

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  @Override
  public List<FixedTimePeriod> getAvailableTimePeriods ( SchedulerConnection connection,
    TimePeriodLength periodLength, int maxPeriods )
  {
    checkLicense ();
    List<FixedTimePeriod> periods = new ArrayList<> ();
    // Each round steps to one millisecond before the current period's start, which lies in the
    // period before it. A maxPeriods of zero or less returns an empty list.
    Date instant = new Date ();
    while ( periods.size () < maxPeriods )
    {
      FixedTimePeriod period = ChartTimePeriodHelper.getTimePeriod ( periodLength, instant, TimeZone.getDefault () );
      periods.add ( period );
      instant = new Date ( period.getFrom ().getTimeInMillis () - 1 );
    }
    return periods;
  }

  @Override
  public List<QuartzExecStatData> getExecStatDataForJob ( SchedulerConnection connection, String jobGroupName,
    String jobName, TimePeriodLength periodLength, Date periodStart )
  {
    return getExecStatData ( connection, " AND job_group_name = ? AND job_name = ?", periodLength, periodStart,
      jobGroupName, jobName );
  }

  @Override
  public List<QuartzExecStatData> getExecStatDataForTrigger ( SchedulerConnection connection,
    String triggerGroupName, String triggerName, TimePeriodLength periodLength, Date periodStart )
  {
    return getExecStatData ( connection, " AND trigger_group_name = ? AND trigger_name = ?", periodLength,
      periodStart, triggerGroupName, triggerName );
  }

  @Override
  public List<QuartzExecStatData> getExecStatDataForScheduler ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart )
  {
    return getExecStatData ( connection, "", periodLength, periodStart );
  }

  @Override
  public List<QuartzExecStatData> getMostFrequentlyExecutedJobs ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults )
  {
    return getTopExecStatData ( connection, false, MOST_FREQUENT_ORDER_SQL, periodLength, periodStart, maxResults );
  }

  @Override
  public List<QuartzExecStatData> getFastestExecutedJobs ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults )
  {
    return getTopExecStatData ( connection, false, FASTEST_ORDER_SQL, periodLength, periodStart, maxResults );
  }

  @Override
  public List<QuartzExecStatData> getSlowestExecutedJobs ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults )
  {
    return getTopExecStatData ( connection, false, SLOWEST_ORDER_SQL, periodLength, periodStart, maxResults );
  }

  @Override
  public List<QuartzExecStatData> getMostFrequentlyExecutedTriggers ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults )
  {
    return getTopExecStatData ( connection, true, MOST_FREQUENT_ORDER_SQL, periodLength, periodStart, maxResults );
  }

  @Override
  public List<QuartzExecStatData> getFastestExecutedTriggers ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults )
  {
    return getTopExecStatData ( connection, true, FASTEST_ORDER_SQL, periodLength, periodStart, maxResults );
  }

  @Override
  public List<QuartzExecStatData> getSlowestExecutedTriggers ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults )
  {
    return getTopExecStatData ( connection, true, SLOWEST_ORDER_SQL, periodLength, periodStart, maxResults );
  }

  /**
   * @param condition SQL condition on the rows besides the connection and the time, starting with AND
   * @param conditionArgs the values of the condition's parameters
   * @return the statistics of each part of the period
   */
  private List<QuartzExecStatData> getExecStatData ( SchedulerConnection connection, String condition,
    TimePeriodLength periodLength, Date periodStart, Object... conditionArgs )
  {
    checkLicense ();
    FixedTimePeriod period = ChartTimePeriodHelper.getTimePeriod ( periodLength, periodStart, TimeZone.getDefault () );
    List<Calendar> starts = ChartTimePeriodHelper.getSubPeriodStarts ( period );
    List<QuartzExecStatData> dataList = new ArrayList<> ( starts.size () );
    for ( int i = 0; i < starts.size (); i++ )
    {
      // The last part ends at the period's inclusive to time plus one millisecond, which makes it
      // the exclusive bound that STAT_SQL expects; e.g. a to time of 23:59:59.999 gives an end of
      // midnight. Each other part ends at the next part's start.
      long end = i + 1 < starts.size () ? starts.get ( i + 1 ).getTimeInMillis () :
        period.getTo ().getTimeInMillis () + 1;
      // The condition follows STAT_SQL's WHERE clause, so its parameters must come after the six
      // of STAT_SQL, as args arranges. One query runs for each part.
      QuartzExecStatData data = jdbcTemplate.queryForObject ( "SELECT " + STAT_SQL + condition, STAT_ROW_MAPPER,
        args ( connection, starts.get ( i ).getTimeInMillis (), end, conditionArgs ) );
      data.setPeriodStart ( starts.get ( i ) );
      dataList.add ( data );
    }
    return dataList;
  }

  /**
   * @param triggers true for the statistics of the triggers, false for those of the jobs
   * @param orderSql the HAVING and ORDER BY clauses that rank the jobs or triggers
   * @return the statistics of the first jobs or triggers of the ranking in the period
   */
  private List<QuartzExecStatData> getTopExecStatData ( SchedulerConnection connection, final boolean triggers,
    String orderSql, TimePeriodLength periodLength, Date periodStart, Integer maxResults )
  {
    checkLicense ();
    // A null, zero or negative limit falls back to DEFAULT_MAX_RESULTS, e.g. null gives 10 and 3
    // gives 3.
    final int limit = maxResults == null || maxResults < 1 ? DEFAULT_MAX_RESULTS : maxResults;
    // The whole period is queried from its start to its to time plus one millisecond, the same
    // exclusive end as the last part in getExecStatData.
    FixedTimePeriod period = ChartTimePeriodHelper.getTimePeriod ( periodLength, periodStart, TimeZone.getDefault () );
    String keyColumns = triggers ? "trigger_group_name, trigger_name" : "job_group_name, job_name";
    // The trigger test extends STAT_SQL's WHERE clause, so executions without a trigger form no
    // group. The key columns follow the ranking as tiebreaks, e.g. GROUP BY trigger_group_name,
    // trigger_name ORDER BY COUNT(*) DESC, trigger_group_name, trigger_name.
    String sql = "SELECT " + keyColumns + ", " + STAT_SQL + ( triggers ? " AND trigger_name IS NOT NULL" : "" ) +
      " GROUP BY " + keyColumns + orderSql + ", " + keyColumns;

    // only the first rows are read, as the ways to limit a query are not portable
    return jdbcTemplate.query ( sql, new ResultSetExtractor<List<QuartzExecStatData>> ()
    {
      @Override
      public List<QuartzExecStatData> extractData ( ResultSet rs )
        throws SQLException
      {
        List<QuartzExecStatData> dataList = new ArrayList<> ();
        // The size test comes before rs.next(), so no row beyond the limit is fetched.
        while ( dataList.size () < limit && rs.next () )
        {
          QuartzExecStatData data = mapStatColumns ( rs );
          // Only the key of the kind grouped on is set; the other kind's key stays unset.
          if ( triggers )
          {
            data.setTriggerGroupName ( rs.getString ( "trigger_group_name" ) );
            data.setTriggerName ( rs.getString ( "trigger_name" ) );
          }
          else
          {
            data.setJobGroupName ( rs.getString ( "job_group_name" ) );
            data.setJobName ( rs.getString ( "job_name" ) );
          }
          dataList.add ( data );
        }
        return dataList;
      }
    }, args ( connection, period.getFrom ().getTimeInMillis (), period.getTo ().getTimeInMillis () + 1 ) );
  }

  /**
   * @return the parameters of {@link #STAT_SQL} followed by those of a condition
   */
  private static Object[] args ( SchedulerConnection connection, long from, long to, Object... conditionArgs )
  {
    List<Object> args = new ArrayList<> ();
    // The statuses bind by name() in the order of the success, error and veto sums of STAT_SQL,
    // followed by the connection id and the start and end timestamps.
    args.add ( ExecStatus.SUCCESS.name () );
    args.add ( ExecStatus.ERROR.name () );
    args.add ( ExecStatus.VETO.name () );
    args.add ( connection.getId () );
    args.add ( new Timestamp ( from ) );
    args.add ( new Timestamp ( to ) );
    args.addAll ( Arrays.asList ( conditionArgs ) );
    return args.toArray ();
  }

  private static QuartzExecStatData mapStatColumns ( ResultSet rs )
    throws SQLException
  {
    QuartzExecStatData data = new QuartzExecStatData ();
    data.setSuccessCount ( rs.getInt ( "success_count" ) );
    data.setErrorCount ( rs.getInt ( "error_count" ) );
    data.setVetoCount ( rs.getInt ( "veto_count" ) );
    // Without any duration, MIN, MAX and SUM are NULL, so the duration fields stay unset. The
    // average rounds the total over the executions that have a duration, e.g. 1000 ms over 3 gives
    // 333 and 2500 over 2 gives 1250.
    long durationCount = rs.getLong ( "duration_count" );
    if ( durationCount > 0 )
    {
      data.setMinDuration ( rs.getLong ( "min_duration" ) );
      data.setMaxDuration ( rs.getLong ( "max_duration" ) );
      data.setTotalDuration ( rs.getLong ( "total_duration" ) );
      data.setAvgDuration ( Math.round ( (double) data.getTotalDuration () / durationCount ) );
    }
    return data;
  }

  /**
   * @throws LicenseException unless the licence includes Quartz/ExecutionStatistics
   */
  private void checkLicense ()
  {
    if ( !licensedProductFeatures.isFeatureEnabled ( "Quartz", "ExecutionStatistics" ) )
    {
      throw new LicenseException ( "The licence does not include execution statistics (Quartz/ExecutionStatistics)." );
    }
  }
}
