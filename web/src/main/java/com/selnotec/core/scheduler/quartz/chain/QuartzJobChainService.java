/*
 * Keeps job chains per connection in the quartz_job_chains table and fires them from job execution
 * notifications. Every read and write goes through JdbcTemplate and is scoped by connection_id, so
 * a chain id of another connection is neither read nor changed. mapRow turns rows into
 * QuartzJobChain objects, and getValues turns objects into column values in the order that both
 * the INSERT and the UPDATE rely on. The list lookups fetch rows by an SQL condition and then keep
 * only the chains the filter query matches. Every public member checks the licence first; the
 * notification handler returns quietly instead of throwing.
 */
package com.selnotec.core.scheduler.quartz.chain;

import com.selnotec.common.text.StringUtils;
import com.selnotec.core.agent.IAgentNotificationHandler;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.filter.FilterQueryMatcher;
import com.selnotec.core.json.SelnoTecJsonSerializer;
import com.selnotec.core.scheduler.quartz.IQuartzSchedulerService;
import com.selnotec.domain.convert.common.DayTimeConverter;
import com.selnotec.domain.model.DayTimeUtils;
import com.selnotec.domain.model.common.DayTime;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.ExecStatus;
import com.selnotec.domain.model.scheduler.ExecType;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobChain;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDataMap;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * {@link IQuartzJobChainService} over the quartz_job_chains table. As the handler of the agents'
 * job execution notifications it fires the chains: the target job of every enabled chain whose
 * source job or trigger ended with one of its statuses within its daily window (in the connection's
 * time zone) runs through the scheduler's JMX interface.
 */
public class QuartzJobChainService
  implements IQuartzJobChainService, IAgentNotificationHandler
{
  private static final Logger log = LoggerFactory.getLogger ( QuartzJobChainService.class );

  /**
   * Column list shared by every read. mapRow reads the columns by name, so their order here does
   * not matter, but each one must stay in the list.
   */
  private static final String SELECT_SQL = "SELECT id, name, sched_object_name, job_group_name, job_name, " +
    "trigger_group_name, trigger_name, exec_statuses, target_job_group_name, target_job_name, target_job_data_map, " +
    "enabled, enabled_from_time, enabled_to_time FROM quartz_job_chains ";

  /**
   * Collaborators injected through the setters below. Each must be set before any service method
   * runs, as none is checked for null.
   */
  private JdbcTemplate jdbcTemplate;
  private ILicensedProductFeatures licensedProductFeatures;
  private IConnectionConfigService connectionConfigService;
  private IQuartzSchedulerService quartzSchedulerService;

  public void setJdbcTemplate ( JdbcTemplate jdbcTemplate )
  {
    this.jdbcTemplate = jdbcTemplate;
  }

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  public void setConnectionConfigService ( IConnectionConfigService connectionConfigService )
  {
    this.connectionConfigService = connectionConfigService;
  }

  public void setQuartzSchedulerService ( IQuartzSchedulerService quartzSchedulerService )
  {
    this.quartzSchedulerService = quartzSchedulerService;
  }

  /**
   * Fires the chains of a job execution notification (type com.selnotec.agent.jobExecution) of the
   * connection's scheduler; nothing when the licence feature Quartz/JobChaining is off.
   */
  @Override
  public void handleNotification ( SchedulerConnection connection, Map<String, Object> data )
  {
    // Returns instead of throwing, so a notification arriving while the feature is unlicensed is
    // ignored rather than failing its caller.
    if ( !licensedProductFeatures.isFeatureEnabled ( "Quartz", "JobChaining" ) )
    {
      return;
    }

    // Loads only enabled chains of this connection whose source job or trigger matches the
    // notification. AND binds tighter than OR, and the parentheses pair each group with its name.
    // A chain with a trigger source matches on the trigger names even when the notified job
    // differs. Status and window are checked in Java afterwards.
    List<QuartzJobChain> jobChains = jdbcTemplate.query ( SELECT_SQL + "WHERE connection_id = ? AND enabled = TRUE " +
        "AND (job_group_name = ? AND job_name = ? OR trigger_group_name = ? AND trigger_name = ?) ORDER BY name, id",
      ( rs, rowNum ) -> mapRow ( rs ), connection.getId (), data.get ( "jobGroupName" ), data.get ( "jobName" ),
      data.get ( "triggerGroupName" ), data.get ( "triggerName" ) );
    // With no matching chain, the time zone lookup and status parsing are skipped.
    if ( jobChains.isEmpty () )
    {
      return;
    }

    // Parsed once for all chains; the resulting enum is compared against each chain's statuses.
    ExecStatus execStatus = ExecStatus.fromValue ( (String) data.get ( "execStatus" ) );
    // The finish instant is placed in the connection's configured time zone, so the daily window
    // is compared in that zone's wall-clock time rather than the server's.
    Calendar finishedAt = Calendar.getInstance ( connectionConfigService.getTimeZone ( "timeZone", connection.getId () ) );
    finishedAt.setTimeInMillis ( (Long) data.get ( "finishedAt" ) );
    // Seconds are dropped: a job finishing at 14:59:59 gives 14:59, so a window ending at 14:59
    // still includes it, since its bounds are included.
    DayTime finishTime = new DayTime ( finishedAt.get ( Calendar.HOUR_OF_DAY ), finishedAt.get ( Calendar.MINUTE ) );

    // Chains are tried in name order. Each matching chain triggers its own target, so two chains
    // with the same target both fire it.
    for ( QuartzJobChain jobChain : jobChains )
    {
      if ( jobChain.getExecStatuses ().contains ( execStatus ) && isWithinWindow ( jobChain, finishTime ) )
      {
        log.debug ( "Job chain {} of connection {} fires job {}.{}", jobChain.getName (), connection.getId (),
          jobChain.getTargetJobGroupName (), jobChain.getTargetJobName () );
        try
        {
          // ExecType.QD_JOB_CHAIN marks the run as started by a chain. The target data map is
          // passed as read, which is an empty map when none was stored.
          quartzSchedulerService.triggerJob ( connection, ExecType.QD_JOB_CHAIN, jobChain.getTargetJobGroupName (),
            jobChain.getTargetJobName (), jobChain.getTargetJobDataMap () );
        }
        catch ( RuntimeException e )
        {
          // the other chains still fire
          log.error ( "Error firing job chain " + jobChain.getName () + " of connection " + connection.getId (), e );
        }
      }
    }
  }

  @Override
  public List<QuartzJobChain> getJobChainsForScheduler ( SchedulerConnection connection, String filterQuery )
  {
    return getJobChains ( "connection_id = ?", filterQuery, connection.getId () );
  }

  @Override
  public List<QuartzJobChain> getJobChainsForJob ( SchedulerConnection connection, String jobGroupName, String jobName,
    String filterQuery )
  {
    // Arguments follow the order of the condition's placeholders: connection id, then group, then
    // name.
    return getJobChains ( "connection_id = ? AND job_group_name = ? AND job_name = ?", filterQuery,
      connection.getId (), jobGroupName, jobName );
  }

  @Override
  public List<QuartzJobChain> getJobChainsForTrigger ( SchedulerConnection connection, String triggerGroupName,
    String triggerName, String filterQuery )
  {
    return getJobChains ( "connection_id = ? AND trigger_group_name = ? AND trigger_name = ?", filterQuery,
      connection.getId (), triggerGroupName, triggerName );
  }

  @Override
  public QuartzJobChain getJobChain ( SchedulerConnection connection, Long jobChainId )
  {
    checkLicensed ();
    // Because connection_id is also matched, an id belonging to another connection yields null
    // rather than that chain.
    List<QuartzJobChain> jobChains = jdbcTemplate.query ( SELECT_SQL + "WHERE id = ? AND connection_id = ?",
      ( rs, rowNum ) -> mapRow ( rs ), jobChainId, connection.getId () );
    // id is the key, so at most one row is expected and the first is taken.
    return jobChains.isEmpty () ? null : jobChains.get ( 0 );
  }

  @Override
  public Long addJobChain ( SchedulerConnection connection, QuartzJobChain jobChain )
  {
    checkLicensed ();
    // The copy is needed because Arrays.asList returns a fixed-size list, which could not take the
    // inserted connection id.
    List<Object> values = new ArrayList<> ( Arrays.asList ( getValues ( jobChain ) ) );
    // connection_id comes first in the INSERT column list, ahead of the 13 values from name to
    // enabled_to_time, filling the 14 placeholders.
    values.add ( 0, connection.getId () );
    ArgumentPreparedStatementSetter setter = new ArgumentPreparedStatementSetter ( values.toArray () );
    KeyHolder keyHolder = new GeneratedKeyHolder ();
    jdbcTemplate.update ( con ->
    {
      // Naming the id column asks the driver to return its generated value into the key holder.
      PreparedStatement ps = con.prepareStatement ( "INSERT INTO quartz_job_chains (connection_id, name, " +
        "sched_object_name, job_group_name, job_name, trigger_group_name, trigger_name, exec_statuses, " +
        "target_job_group_name, target_job_name, target_job_data_map, enabled, enabled_from_time, enabled_to_time) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { "id" } );
      setter.setValues ( ps );
      return ps;
    }, keyHolder );
    // getKey expects exactly one generated key, the id, and its Number is converted to long.
    return keyHolder.getKey ().longValue ();
  }

  @Override
  public void updateJobChain ( SchedulerConnection connection, QuartzJobChain jobChain )
  {
    checkLicensed ();
    // Copied into a growable list so the WHERE values can follow the 13 SET values.
    List<Object> values = new ArrayList<> ( Arrays.asList ( getValues ( jobChain ) ) );
    // id and then connection_id fill the two trailing placeholders. An unknown id, or one of
    // another connection, updates no row and raises nothing.
    values.add ( jobChain.getId () );
    values.add ( connection.getId () );
    jdbcTemplate.update ( "UPDATE quartz_job_chains SET name = ?, sched_object_name = ?, job_group_name = ?, " +
      "job_name = ?, trigger_group_name = ?, trigger_name = ?, exec_statuses = ?, target_job_group_name = ?, " +
      "target_job_name = ?, target_job_data_map = ?, enabled = ?, enabled_from_time = ?, enabled_to_time = ? " +
      "WHERE id = ? AND connection_id = ?", values.toArray () );
  }

  @Override
  public void deleteJobChain ( SchedulerConnection connection, Long jobChainId )
  {
    checkLicensed ();
    // Also scoped by connection; an unknown id deletes nothing and raises no error.
    jdbcTemplate.update ( "DELETE FROM quartz_job_chains WHERE id = ? AND connection_id = ?", jobChainId,
      connection.getId () );
  }

  @Override
  public boolean isJobChainNameUnique ( SchedulerConnection connection, String name, String jobGroupName,
    String jobName, String triggerGroupName, String triggerName, Long... excludedIds )
  {
    checkLicensed ();
    // A null varargs array, as from an explicit null argument, is treated as no exclusions.
    List<Long> excluded = excludedIds == null ? new ArrayList<> () : Arrays.asList ( excludedIds );
    // the sources are compared here, as either of them may be null
    for ( QuartzJobChain jobChain : jdbcTemplate.query ( SELECT_SQL + "WHERE connection_id = ? AND name = ?",
      ( rs, rowNum ) -> mapRow ( rs ), connection.getId (), name ) )
    {
      // Objects.equals treats two nulls as equal, which SQL = does not. For example, a stored
      // chain on job g.j with null trigger names clashes with a new one on g.j with null trigger
      // names. A chain whose id is excluded, such as the one being updated, never clashes.
      if ( !excluded.contains ( jobChain.getId () ) && Objects.equals ( jobChain.getJobGroupName (), jobGroupName ) &&
        Objects.equals ( jobChain.getJobName (), jobName ) &&
        Objects.equals ( jobChain.getTriggerGroupName (), triggerGroupName ) &&
        Objects.equals ( jobChain.getTriggerName (), triggerName ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * @param condition SQL condition on the rows
   * @param args the values of the condition's parameters
   * @return the matching chains, by name
   */
  private List<QuartzJobChain> getJobChains ( String condition, String filterQuery, Object... args )
  {
    // The condition is concatenated into the SQL, so only the fixed conditions of the three
    // callers go there; their values travel as bind arguments.
    checkLicensed ();
    // parsed before the query runs, so a malformed filter query fails at once
    FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    List<QuartzJobChain> jobChains = new ArrayList<> ();
    // Ordering by id after name gives chains with equal names a stable order. Filtering happens in
    // memory after the whole result is read.
    for ( QuartzJobChain jobChain : jdbcTemplate.query ( SELECT_SQL + "WHERE " + condition + " ORDER BY name, id",
      ( rs, rowNum ) -> mapRow ( rs ), args ) )
    {
      if ( matcher.matches ( jobChain ) )
      {
        jobChains.add ( jobChain );
      }
    }
    return jobChains;
  }

  /**
   * @return the column values of the chain from name to enabled_to_time
   */
  private static Object[] getValues ( QuartzJobChain jobChain )
  {
    // Statuses are stored as one comma-joined string of their values: two statuses give "a,b" and
    // none gives an empty string.
    List<String> execStatuses = new ArrayList<> ();
    if ( jobChain.getExecStatuses () != null )
    {
      for ( ExecStatus execStatus : jobChain.getExecStatuses () )
      {
        execStatuses.add ( execStatus.value () );
      }
    }
    // A null map is stored as NULL, which mapRow reads back as an empty map.
    QuartzJobDataMap targetJobDataMap = jobChain.getTargetJobDataMap ();
    // The order must match the column lists of both the INSERT and the UPDATE. The daily times are
    // stored as strings through DayTimeConverter.
    return new Object[] { jobChain.getName (), jobChain.getSchedulerObjectName (), jobChain.getJobGroupName (),
      jobChain.getJobName (), jobChain.getTriggerGroupName (), jobChain.getTriggerName (),
      String.join ( ",", execStatuses ), jobChain.getTargetJobGroupName (), jobChain.getTargetJobName (),
      targetJobDataMap == null ? null : SelnoTecJsonSerializer.INSTANCE.serializeObject ( targetJobDataMap ),
      jobChain.isEnabled (), DayTimeConverter.INSTANCE.toString ( jobChain.getEnabledFromTime () ),
      DayTimeConverter.INSTANCE.toString ( jobChain.getEnabledToTime () ) };
  }

  private static QuartzJobChain mapRow ( ResultSet rs )
    throws SQLException
  {
    QuartzJobChain jobChain = new QuartzJobChain ();
    jobChain.setId ( rs.getLong ( "id" ) );
    jobChain.setName ( rs.getString ( "name" ) );
    jobChain.setSchedulerObjectName ( rs.getString ( "sched_object_name" ) );
    jobChain.setJobGroupName ( rs.getString ( "job_group_name" ) );
    jobChain.setJobName ( rs.getString ( "job_name" ) );
    jobChain.setTriggerGroupName ( rs.getString ( "trigger_group_name" ) );
    jobChain.setTriggerName ( rs.getString ( "trigger_name" ) );
    // Splitting an empty string yields one empty element, so empty parts are skipped and a chain
    // with no statuses reads back with none. The statuses are added to the collection the new
    // chain already holds.
    for ( String execStatus : rs.getString ( "exec_statuses" ).split ( "," ) )
    {
      if ( !execStatus.isEmpty () )
      {
        jobChain.getExecStatuses ().add ( ExecStatus.fromValue ( execStatus ) );
      }
    }
    jobChain.setTargetJobGroupName ( rs.getString ( "target_job_group_name" ) );
    jobChain.setTargetJobName ( rs.getString ( "target_job_name" ) );
    String targetJobDataMap = rs.getString ( "target_job_data_map" );
    // A blank stored map becomes an empty map, so chains read here carry a non-null map when they
    // fire.
    jobChain.setTargetJobDataMap ( StringUtils.isBlank ( targetJobDataMap ) ? new QuartzJobDataMap () :
      SelnoTecJsonSerializer.INSTANCE.deserializeObject ( targetJobDataMap, QuartzJobDataMap.class ) );
    jobChain.setEnabled ( rs.getBoolean ( "enabled" ) );
    jobChain.setEnabledFromTime ( DayTimeConverter.INSTANCE.fromString ( rs.getString ( "enabled_from_time" ) ) );
    jobChain.setEnabledToTime ( DayTimeConverter.INSTANCE.fromString ( rs.getString ( "enabled_to_time" ) ) );
    return jobChain;
  }

  /**
   * @return whether the time lies within the chain's daily window, its bounds included
   */
  private static boolean isWithinWindow ( QuartzJobChain jobChain, DayTime time )
  {
    // A null bound leaves that side open; with both bounds null the chain fires at any time of
    // day.
    return ( jobChain.getEnabledFromTime () == null || !DayTimeUtils.after ( jobChain.getEnabledFromTime (), time ) ) &&
      ( jobChain.getEnabledToTime () == null || !DayTimeUtils.after ( time, jobChain.getEnabledToTime () ) );
  }

  /**
   * @throws LicenseException unless the licence feature Quartz/JobChaining is on
   */
  private void checkLicensed ()
  {
    // Throwing here makes each lookup and change fail before the database is touched.
    if ( !licensedProductFeatures.isFeatureEnabled ( "Quartz", "JobChaining" ) )
    {
      throw new LicenseException ( "The licence does not include job chaining (Quartz/JobChaining)." );
    }
  }
}
