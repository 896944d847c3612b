/*
 * Answers each call by opening a JMX connection through execute, wrapping it in a new QuartzMBean
 * and running one callback that talks either to the scheduler's QuartzSchedulerMBean
 * (getAttribute, read, invoke) or to the agent MBean (invokeAgent). The raw results (TabularData
 * rows, CompositeData, or the agent's maps of JDK types) are then turned into domain objects by
 * the static to* converters, with times as Calendars in the JVM's default time zone. Writes call
 * the remote operation first and add an audit trail entry only after it returns. Licence features
 * are read anew on each call. The three setters must run before use, since the service holds no
 * other mutable state.
 */
package com.selnotec.core.scheduler.quartz;

import com.selnotec.common.DateTimeUtils;
import com.selnotec.core.ServiceException;
import com.selnotec.core.audit.IAuditTrailService;
import com.selnotec.core.filter.FilterQueryMatcher;
import com.selnotec.core.scheduler.common.ICommonSchedulerService;
import com.selnotec.domain.model.audit.AuditTrailEntryCategory;
import com.selnotec.domain.model.common.ClassDesc;
import com.selnotec.domain.model.common.jvm.ThreadInfo;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.jmx.JmxProtocol;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.ExecType;
import com.selnotec.domain.model.scheduler.quartz.QuartzCalendar;
import com.selnotec.domain.model.scheduler.quartz.QuartzCalendarIntervalTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzCronTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecutingJob;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDataMap;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDetail;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobGroup;
import com.selnotec.domain.model.scheduler.quartz.QuartzPlannedJobExecution;
import com.selnotec.domain.model.scheduler.quartz.QuartzPlannedJobExecutions;
import com.selnotec.domain.model.scheduler.quartz.QuartzScheduler;
import com.selnotec.domain.model.scheduler.quartz.QuartzSimpleTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerGroup;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerState;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerWithJobDetail;
import com.selnotec.domain.type.TimePeriod;
import com.selnotec.jmx_connector.JmxServiceUrlUtils;
import com.selnotec.jmx_connector.RemoteJmxConnector;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.LicenseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.quartz.DateBuilder;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.CalendarIntervalTriggerImpl;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IQuartzSchedulerService} over the scheduler's QuartzSchedulerMBean (Quartz 1.8 or 2.x, told
 * by its Version attribute: the 1.x operations take the scheduler instance id first, and some 2.x
 * attributes are 1.x operations) and the Quartz operations of the agent MBean
 * com.selnotec.agent:type=Agent in the scheduler's JVM. Licence features of the feature set Quartz
 * limit jobs and triggers, planned executions and monitoring URLs.
 */
public class QuartzSchedulerService
  implements IQuartzSchedulerService
{
  /**
   * The most next fire times given when the caller gives no limit.
   */
  public static final int DEFAULT_MAX_NEXT_FIRE_TIMES = 10;

  /**
   * Used for the warning when the agent cannot give scheduler details and for the debug line of
   * each trigger kind that is left out.
   */
  private static final Logger log = LoggerFactory.getLogger ( QuartzSchedulerService.class );

  /**
   * Built once when the class is loaded; one agent per JVM serves every scheduler in it, and
   * invokeAgent tells schedulers apart by passing the scheduler's object name as the first
   * argument.
   */
  private static final ObjectName AGENT_OBJECT_NAME = toObjectName ( "com.selnotec.agent:type=Agent" );

  /**
   * The licence feature set of every feature read here: MaxJobsPerScheduler, MaxTriggersPerJob,
   * PlannedJobExecutions and PollMonitoring.
   */
  private static final String FEATURE_SET = "Quartz";

  /**
   * Full class names as JMX signatures need them: an MBean operation is matched by its name and
   * these type names, so "java.lang.String" is needed rather than "String".
   */
  private static final String STRING = String.class.getName ();
  private static final String LONG = Long.class.getName ();

  /**
   * Group name first, then job name, both in natural String order (case-sensitive): group "a" job
   * "z" comes before group "b" job "a".
   */
  private static final Comparator<QuartzJobDetail> JOB_DETAIL_ORDER =
    Comparator.comparing ( ( QuartzJobDetail jobDetail ) -> jobDetail.getGroup ().getName () )
      .thenComparing ( QuartzJobDetail::getName );

  /**
   * Used only by getScheduler, for the MBean attributes of the scheduler.
   */
  private ICommonSchedulerService commonSchedulerService;
  /**
   * Read on every call rather than cached, so a changed licence counts from the next call on.
   */
  private ILicensedProductFeatures licensedProductFeatures;
  /**
   * Written after the remote call returns, so a call that throws leaves no audit entry.
   */
  private IAuditTrailService auditTrailService;

  /**
   * Setter injection of the three collaborators; the service holds no other mutable state, so one
   * instance can serve all connections once they are set.
   */
  public void setAuditTrailService ( IAuditTrailService auditTrailService )
  {
    this.auditTrailService = auditTrailService;
  }

  public void setCommonSchedulerService ( ICommonSchedulerService commonSchedulerService )
  {
    this.commonSchedulerService = commonSchedulerService;
  }

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  /**
   * Work done with the scheduler's MBean and the agent's.
   */
  private interface MBeanCallback<T>
  {
    /**
     * Gets a QuartzMBean made for this one execute call, so its cached version and instance id
     * last for the callback only; it may throw any exception, which goes to
     * RemoteJmxConnector.execute.
     */
    T doWithMBean ( QuartzMBean mbean )
      throws Exception;
  }

  /**
   * The QuartzSchedulerMBean of a scheduler and the agent MBean of its JVM, over one JMX connection.
   */
  private static final class QuartzMBean
  {
    /**
     * The connection that execute opened for this call; both the scheduler's MBean and the agent
     * are reached through it.
     */
    private final MBeanServerConnection connection;
    private final ObjectName objectName;
    /**
     * Null until isQuartz1 first reads the Version attribute, then kept for the life of this
     * object.
     */
    private Boolean quartz1;
    /**
     * Fetched only when an operation is invoked on a Quartz 1.x MBean, and then kept for the other
     * invocations of the same callback.
     */
    private String instanceId;

    /**
     * Makes no remote call; the version and instance id are fetched lazily when first needed.
     */
    QuartzMBean ( MBeanServerConnection connection, ObjectName objectName )
    {
      this.connection = connection;
      this.objectName = objectName;
    }

    /**
     * Decides the version by prefix: "1.8.6" gives true, "2.2.1" gives false, and any version not
     * starting with "1." is treated as 2.x.
     */
    boolean isQuartz1 ()
      throws JMException, IOException
    {
      if ( quartz1 == null )
      {
        quartz1 = ( (String) getAttribute ( "Version" ) ).startsWith ( "1." );
      }
      return quartz1;
    }

    /**
     * A missing MBean becomes a ServiceException naming the object name, so a wrong scheduler
     * object name is reported as such; other JMX and I/O failures pass through unchanged.
     */
    Object getAttribute ( String attribute )
      throws JMException, IOException
    {
      try
      {
        return connection.getAttribute ( objectName, attribute );
      }
      catch ( InstanceNotFoundException e )
      {
        throw new ServiceException ( "Scheduler not found: " + objectName );
      }
    }

    /**
     * @return the attribute of Quartz 2.x, which Quartz 1.x gives by the operation get[attribute]
     */
    Object read ( String attribute )
      throws JMException, IOException
    {
      // read("AllJobDetails") gets the attribute under 2.x, but under 1.x becomes
      // invoke("getAllJobDetails"), which then also adds the instance id, so the remote call is
      // getAllJobDetails(instanceId).
      return isQuartz1 () ? invoke ( "get" + attribute ) : getAttribute ( attribute );
    }

    /**
     * Invokes an operation of the Quartz 2.x form; for Quartz 1.x with the instance id first.
     * Parameters are String, but for Map, CompositeData and Boolean (boolean).
     */
    Object invoke ( String operation, Object... params )
      throws JMException, IOException
    {
      // Copied into an ArrayList because the list of Arrays.asList has a fixed size and the add at
      // index 0 below would throw UnsupportedOperationException.
      List<Object> values = new ArrayList<> ( Arrays.asList ( params ) );
      if ( isQuartz1 () )
      {
        if ( instanceId == null )
        {
          instanceId = (String) getAttribute ( "SchedulerInstanceId" );
        }
        // invoke("pauseTrigger", "t", "g") calls pauseTrigger("t", "g") under 2.x and
        // pauseTrigger(instanceId, "t", "g") under 1.x.
        values.add ( 0, instanceId );
      }
      String[] signature = new String[values.size ()];
      for ( int i = 0; i < signature.length; i++ )
      {
        Object value = values.get ( i );
        // Each signature entry follows the value's runtime type: any Map is declared
        // java.util.Map, CompositeData as its interface, a Boolean as primitive boolean, and
        // everything else, null included, as java.lang.String. So triggerJob(name, group, HashMap)
        // gets the signature String, String, java.util.Map; a value of another type would still be
        // declared String.
        signature[i] = value instanceof Map ? Map.class.getName () :
          value instanceof CompositeData ? CompositeData.class.getName () :
            value instanceof Boolean ? "boolean" : STRING;
      }
      try
      {
        return connection.invoke ( objectName, operation, values.toArray (), signature );
      }
      catch ( InstanceNotFoundException e )
      {
        throw new ServiceException ( "Scheduler not found: " + objectName );
      }
    }

    /**
     * Lets getScheduler leave out the agent's part when there is no agent; the other methods call
     * the agent without this check.
     */
    boolean isAgentRegistered ()
      throws IOException
    {
      return connection.isRegistered ( AGENT_OBJECT_NAME );
    }

    /**
     * Invokes a Quartz operation of the agent for this scheduler.
     *
     * @param signature the types of the parameters after the scheduler's object name
     */
    Object invokeAgent ( String operation, String[] signature, Object... params )
      throws JMException, IOException
    {
      // Copied for the same reason as in invoke: both lists get an element inserted at index 0.
      List<Object> values = new ArrayList<> ( Arrays.asList ( params ) );
      values.add ( 0, objectName.toString () );
      List<String> types = new ArrayList<> ( Arrays.asList ( signature ) );
      types.add ( 0, STRING );
      return connection.invoke ( AGENT_OBJECT_NAME, operation, values.toArray (), types.toArray ( new String[0] ) );
    }

    /**
     * @return the agent's trigger maps of all triggers, or of one job when its group and name are given
     */
    @SuppressWarnings ( "unchecked" )
    List<Map<String, Object>> getAgentTriggers ( String jobGroupName, String jobName )
      throws JMException, IOException
    {
      // Null group and name ask the agent for all triggers; the signature is given explicitly, so
      // null arguments still match the two String parameters.
      return (List<Map<String, Object>>) invokeAgent ( "getTriggers", new String[] { STRING, STRING }, jobGroupName,
                                                        jobName );
    }
  }

  @Override
  public QuartzScheduler getScheduler ( SchedulerConnection connection )
  {
    // The base object with the MBean's attributes comes from the common service; the cast holds
    // only when that service returns a QuartzScheduler for this connection.
    QuartzScheduler scheduler = (QuartzScheduler) commonSchedulerService.getScheduler ( connection );
    if ( isPollMonitoring () )
    {
      // A relative URL holding the connection's id; unlike the job and trigger URLs, it has no
      // names to encode.
      scheduler.setMonitoringUrl ( "monitor/quartz/scheduler/" + connection.getId () );
    }
    // The callback only fills in the scheduler object made above and returns null, so the result
    // of execute is not used.
    execute ( connection, m ->
    {
      // Without the agent the scheduler keeps just the MBean attributes and the monitoring URL.
      if ( !m.isAgentRegistered () )
      {
        return null;
      }
      // the scheduler is shown without the agent's part when the agent cannot give it
      try
      {
        @SuppressWarnings ( "unchecked" )
        Map<String, Object> info = (Map<String, Object>) m.invokeAgent ( "getSchedulerInfo", new String[0] );
        // The agent gives epoch milliseconds, shown in the JVM's default time zone like the other
        // times of this service.
        scheduler.setDateStarted ( toCalendar ( info.get ( "runningSince" ), TimeZone.getDefault () ) );
        scheduler.setJobCount ( (Integer) info.get ( "jobCount" ) );
        scheduler.setTriggerCount ( (Integer) info.get ( "triggerCount" ) );
        scheduler.setJobListener ( toStrings ( info.get ( "jobListeners" ) ) );
        scheduler.setTriggerListener ( toStrings ( info.get ( "triggerListeners" ) ) );
        scheduler.setSchedulerListener ( toStrings ( info.get ( "schedulerListeners" ) ) );
        scheduler.setClassLoaderInfo ( (String) info.get ( "classLoaderInfo" ) );
        // Reuses the open connection through the static helper rather than opening another one via
        // the public method.
        scheduler.setAvailableJobClass ( getAvailableJobClasses ( m ) );
      }
      catch ( JMException | JMRuntimeException e )
      {
        // Only JMX failures are swallowed here; an IOException of the connection still leaves the
        // callback and fails the whole call.
        log.warn ( "The agent gives no details of the scheduler {}", connection.getSchedulerObjectName (), e );
      }
      return null;
    } );
    return scheduler;
  }

  @Override
  public JmxProtocol getJmxProtocol ( RemoteJmxService remoteJmxService )
  {
    // This and the next three methods only delegate to JmxServiceUrlUtils; none opens a JMX
    // connection.
    return JmxServiceUrlUtils.getProtocol ( remoteJmxService );
  }

  @Override
  public String getJmxHost ( RemoteJmxService remoteJmxService )
  {
    return JmxServiceUrlUtils.getHost ( remoteJmxService );
  }

  @Override
  public Integer getJmxPort ( RemoteJmxService remoteJmxService )
  {
    return JmxServiceUrlUtils.getPort ( remoteJmxService );
  }

  @Override
  public String getJmxServiceUrl ( RemoteJmxService remoteJmxService )
  {
    return JmxServiceUrlUtils.getServiceUrl ( remoteJmxService );
  }

  @Override
  public List<QuartzJobDetail> getJobDetails ( SchedulerConnection connection, String jobGroupName,
    String filterQuery )
  {
    // Each public read method passes the JVM's default time zone to a private form taking a time
    // zone.
    return getJobDetails ( connection, jobGroupName, filterQuery, TimeZone.getDefault () );
  }

  private List<QuartzJobDetail> getJobDetails ( SchedulerConnection connection, String jobGroupName,
    String filterQuery, TimeZone timeZone )
  {
    FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    // Read once per call, not once per job.
    boolean monitoring = isPollMonitoring ();
    List<QuartzJobDetail> jobDetails = new ArrayList<> ();
    // All jobs of all groups come in one call; the group and the filter query are applied here,
    // not by the scheduler.
    for ( CompositeData data : execute ( connection, m -> toRows ( m.read ( "AllJobDetails" ) ) ) )
    {
      QuartzJobDetail jobDetail = toJobDetail ( data );
      // A null group takes every group; otherwise the group must equal the name exactly, case
      // included.
      if ( ( jobGroupName == null || jobGroupName.equals ( jobDetail.getGroup ().getName () ) ) &&
        matcher.matches ( jobDetail ) )
      {
        setMonitoringUrl ( connection, jobDetail, monitoring );
        jobDetails.add ( jobDetail );
      }
    }
    // The MBean's order is not relied on: the result is sorted by group and then name.
    jobDetails.sort ( JOB_DETAIL_ORDER );
    return jobDetails;
  }

  @Override
  public QuartzJobDetail getJobDetail ( SchedulerConnection connection, String jobGroupName, String jobName )
  {
    return getJobDetail ( connection, jobGroupName, jobName, TimeZone.getDefault () );
  }

  private QuartzJobDetail getJobDetail ( SchedulerConnection connection, String jobGroupName, String jobName,
    TimeZone timeZone )
  {
    boolean monitoring = isPollMonitoring ();
    // The MBean's operations take the name before the group, the reverse of this service's
    // parameters.
    return execute ( connection, m ->
    {
      // the MBean fails with a NullPointerException for a job it does not have
      if ( !toStrings ( m.invoke ( "getJobNames", jobGroupName ) ).contains ( jobName ) )
      {
        return null;
      }
      QuartzJobDetail jobDetail = toJobDetail ( (CompositeData) m.invoke ( "getJobDetail", jobName, jobGroupName ) );
      setMonitoringUrl ( connection, jobDetail, monitoring );
      return jobDetail;
    } );
  }

  @Override
  public void addJob ( SchedulerConnection connection, QuartzJobDetail jobDetail )
  {
    // Read before connecting; the limit counts the jobs of all groups together.
    int maxJobs = getFeatureValueInteger ( "MaxJobsPerScheduler" );
    execute ( connection, m ->
    {
      // With a limit of 5, a scheduler holding 5 jobs refuses the new one and one holding 4 takes
      // it, ending with 5.
      if ( toRows ( m.read ( "AllJobDetails" ) ).size () >= maxJobs )
      {
        throw new LicenseException ( "The licence allows at most " + maxJobs +
                                     " jobs per scheduler (Quartz/MaxJobsPerScheduler)." );
      }
      // replace is false: a new job must not silently overwrite one of the same group and name.
      return addJob ( m, jobDetail, false );
    } );
    // The audit entry names the job by group and name; trigger fields and details stay null.
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.JOB, "ADD",
                                       jobDetail.getGroup ().getName (), jobDetail.getName (), null, null, null );
  }

  @Override
  public void updateJob ( SchedulerConnection connection, QuartzJobDetail jobDetail )
  {
    // the Quartz 2.x MBean's addJob refuses to replace a job that is not durable: the agent replaces
    // it keeping its triggers
    execute ( connection, m -> m.isQuartz1 () ? addJob ( m, jobDetail, true ) :
      m.invokeAgent ( "replaceJob", new String[] { Map.class.getName () }, toJobData ( jobDetail ) ) );
    // Written after either path returns, so a ClassNotFoundException from the Quartz 1.x path
    // leaves no entry.
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.JOB, "UPDATE",
                                       jobDetail.getGroup ().getName (), jobDetail.getName (), null, null, null );
  }

  /**
   * Stores the job. Quartz 1.x stores a job whose class it does not find without a class, which
   * breaks the MBean's job list: such a job is deleted, or the one it replaced restored.
   *
   * @throws ClassNotFoundException when the scheduler does not find the job class
   */
  private static Void addJob ( QuartzMBean mbean, QuartzJobDetail jobDetail, boolean replace )
    throws JMException, IOException, ClassNotFoundException
  {
    // Quartz 2.x stores the composite as given, its job data map as TabularData and no volatility
    // item.
    if ( !mbean.isQuartz1 () )
    {
      mbean.invoke ( "addJob", toCompositeData ( jobDetail, false ), replace );
      return null;
    }
    String group = jobDetail.getGroup ().getName ();
    // Under 1.x, when replacing, the stored job's composite is kept so it can be put back if the
    // new one turns out broken.
    Object replaced = replace ? mbean.invoke ( "getJobDetail", jobDetail.getName (), group ) : null;
    mbean.invoke ( "addJob", toCompositeData ( jobDetail, true ), replace );
    try
    {
      // Reading the job back is the check: the 1.x MBean fails with a NullPointerException inside
      // a RuntimeMBeanException for a job stored without its class.
      mbean.invoke ( "getJobDetail", jobDetail.getName (), group );
    }
    catch ( RuntimeMBeanException e )
    {
      // Any other failure of the read-back is passed on as it is, with the new job left stored.
      if ( !( e.getTargetException () instanceof NullPointerException ) )
      {
        throw e;
      }
      if ( replaced == null )
      {
        // There was no earlier job, so the broken one is removed to keep the MBean's job list
        // readable.
        mbean.invoke ( "deleteJob", jobDetail.getName (), group );
      }
      else
      {
        // The earlier composite goes back as the MBean gave it, with replace true over the broken
        // job.
        mbean.invoke ( "addJob", replaced, true );
      }
      // Thrown after the repair so the caller learns of the missing class, with the class name as
      // message.
      throw new ClassNotFoundException ( jobDetail.getJobClass () );
    }
    // Returns Void so that the method can be the result of a callback.
    return null;
  }

  @Override
  public void deleteJob ( SchedulerConnection connection, String jobGroupName, String jobName )
  {
    // Quartz deletes the job's triggers along with it.
    execute ( connection, m -> m.invoke ( "deleteJob", jobName, jobGroupName ) );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.JOB, "DELETE", jobGroupName, jobName, null,
                                       null, null );
  }

  @Override
  public void triggerJob ( SchedulerConnection connection, ExecType execType, String jobGroupName, String jobName,
    QuartzJobDataMap jobDataMap )
  {
    // a JDK map: the scheduler's JVM need not know the application's classes
    HashMap<String, String> data = new HashMap<> ();
    if ( jobDataMap != null )
    {
      // The caller's entries go in first and EXEC_TYPE after, so a caller value under that key is
      // overwritten by execType.
      data.putAll ( jobDataMap );
    }
    data.put ( QuartzJobDataMap.EXEC_TYPE, execType.value () );
    // The HashMap gets the java.util.Map signature from invoke.
    execute ( connection, m -> m.invoke ( "triggerJob", jobName, jobGroupName, data ) );
    // The execution type goes into the audit details, e.g. "execType: " followed by its value.
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.JOB, "TRIGGER", jobGroupName, jobName, null,
                                       null, "execType: " + execType.value () );
  }

  @Override
  public boolean interruptJob ( SchedulerConnection connection, String jobExecutionId )
  {
    boolean interrupted = execute ( connection, m ->
    {
      // The version is known only after connecting, so this check runs inside the callback.
      if ( m.isQuartz1 () )
      {
        throw new UnsupportedOperationException ( "Quartz 1.x interrupts no job execution by its id" );
      }
      return (Boolean) m.invoke ( "interruptJob", jobExecutionId );
    } );
    // Recorded whether or not an execution was interrupted; the result is part of the details.
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.JOB, "INTERRUPT", null, null, null, null,
                                       "jobExecutionId: " + jobExecutionId + ", interrupted: " + interrupted );
    return interrupted;
  }

  @Override
  public List<QuartzExecutingJob> getCurrentlyExecutingJobs ( SchedulerConnection connection, String jobGroupName,
    Locale locale )
  {
    return getCurrentlyExecutingJobs ( connection, jobGroupName, locale, TimeZone.getDefault () );
  }

  private List<QuartzExecutingJob> getCurrentlyExecutingJobs ( SchedulerConnection connection, String jobGroupName,
    Locale locale, TimeZone timeZone )
  {
    boolean monitoring = isPollMonitoring ();
    return execute ( connection, m ->
    {
      List<QuartzExecutingJob> executingJobs = new ArrayList<> ();
      // The attribute has this name in both versions, so getAttribute is used rather than read.
      Collection<CompositeData> contexts = toRows ( m.getAttribute ( "CurrentlyExecutingJobs" ) );
      if ( contexts.isEmpty () )
      {
        // Returning early spares the calls for all jobs and all triggers when nothing runs.
        return executingJobs;
      }
      // Jobs and triggers are each fetched once and indexed by full name, instead of one remote
      // call per execution.
      Map<String, CompositeData> jobDetails = getJobDetailsByFullName ( m );
      Map<String, Map<String, Object>> triggers = new HashMap<> ();
      for ( Map<String, Object> trigger : m.getAgentTriggers ( null, null ) )
      {
        triggers.put ( getFullName ( trigger.get ( "group" ), trigger.get ( "name" ) ), trigger );
      }
      boolean quartz1 = m.isQuartz1 ();
      for ( CompositeData context : contexts )
      {
        // Quartz 1.x gives the full names group.name of the job and of the trigger
        String jobFullName = quartz1 ? (String) context.get ( "jobName" ) :
          getFullName ( context.get ( "jobGroup" ), context.get ( "jobName" ) );
        String triggerFullName = quartz1 ? (String) context.get ( "triggerName" ) :
          getFullName ( context.get ( "triggerGroup" ), context.get ( "triggerName" ) );
        CompositeData jobDetailData = jobDetails.get ( jobFullName );
        // a job deleted while it runs is left out
        if ( jobDetailData == null ||
          ( jobGroupName != null && !jobGroupName.equals ( jobDetailData.get ( "group" ) ) ) )
        {
          continue;
        }
        QuartzExecutingJob executingJob = new QuartzExecutingJob ();
        executingJob.setJobDetail ( toJobDetail ( jobDetailData ) );
        Map<String, Object> triggerData = triggers.get ( triggerFullName );
        // The stored trigger is used when the agent still has it and it is of a supported kind.
        QuartzTrigger trigger = triggerData == null ? null : toTrigger ( triggerData, timeZone );
        if ( trigger == null )
        {
          // Also taken for a stored trigger of an unsupported kind, since toTrigger gives null for
          // it as for a missing one.
          trigger = toRemovedTrigger ( context, quartz1, triggerFullName, executingJob.getJobDetail (), timeZone );
        }
        executingJob.setTrigger ( trigger );
        setMonitoringUrl ( connection, executingJob.getJobDetail (), monitoring );
        setMonitoringUrl ( connection, trigger, monitoring );
        // the fire instance id is there since Quartz 2.1.1
        if ( context.containsKey ( "fireInstanceId" ) )
        {
          executingJob.setJobExecutionId ( (String) context.get ( "fireInstanceId" ) );
        }
        executingJob.setFireTime ( toCalendar ( context.get ( "fireTime" ), timeZone ) );
        executingJob.setScheduledFireTime ( toCalendar ( context.get ( "scheduledFireTime" ), timeZone ) );
        executingJob.setPreviousFireTime ( toCalendar ( context.get ( "previousFireTime" ), timeZone ) );
        executingJob.setNextFireTime ( toCalendar ( context.get ( "nextFireTime" ), timeZone ) );
        // Quartz knows the run time when the execution has ended only
        long jobRunTime = (Long) context.get ( "jobRunTime" );
        // Quartz reports -1 while the job runs, so the elapsed time is computed: fired at
        // 10:00:00.000, asked at 10:00:02.500, gives 2500 ms.
        executingJob.setJobRunTime ( jobRunTime >= 0 ? jobRunTime :
          System.currentTimeMillis () - ( (Date) context.get ( "fireTime" ) ).getTime () );
        executingJob.setRefireCount ( (Integer) context.get ( "refireCount" ) );
        executingJob.setRecovering ( (Boolean) context.get ( "recovering" ) );
        // The context's job data map is a TabularData of key and value rows, read like a job's.
        executingJob.setJobDataMap ( toJobDataMap ( (TabularData) context.get ( "jobDataMap" ) ) );
        executingJobs.add ( executingJob );
      }
      return executingJobs;
    } );
  }

  @Override
  public ThreadInfo getCurrentlyExecutingJobThreadInfo ( SchedulerConnection connection, String jobExecutionId )
  {
    @SuppressWarnings ( "unchecked" )
    Map<String, Object> data = execute ( connection, m -> (Map<String, Object>) m.invokeAgent (
      "getJobThreadInfo", new String[] { STRING }, jobExecutionId ) );
    // The agent gives null when no execution of that id runs.
    if ( data == null )
    {
      return null;
    }
    ThreadInfo threadInfo = new ThreadInfo ();
    // The casts follow the JDK types of the agent's map.
    threadInfo.setThreadId ( (Long) data.get ( "threadId" ) );
    threadInfo.setThreadName ( (String) data.get ( "threadName" ) );
    threadInfo.setThreadState ( (String) data.get ( "threadState" ) );
    threadInfo.setPriority ( (Integer) data.get ( "priority" ) );
    threadInfo.setDaemon ( (Boolean) data.get ( "daemon" ) );
    threadInfo.setStackTrace ( toStrings ( data.get ( "stackTrace" ) ) );
    return threadInfo;
  }

  @Override
  public QuartzPlannedJobExecutions getPlannedJobExecutions ( SchedulerConnection connection, String jobGroupName,
    String filterQuery, TimePeriod timePeriod, Integer maxResults, Locale locale )
  {
    return getPlannedJobExecutions ( connection, jobGroupName, filterQuery, timePeriod, maxResults, locale,
                                     TimeZone.getDefault () );
  }

  private QuartzPlannedJobExecutions getPlannedJobExecutions ( SchedulerConnection connection, String jobGroupName,
    String filterQuery, TimePeriod timePeriod, Integer maxResults, Locale locale, TimeZone timeZone )
  {
    // Checked before connecting, so an unlicensed call makes no remote call.
    if ( !licensedProductFeatures.getFeatureValueBoolean ( FEATURE_SET, "PlannedJobExecutions" ) )
    {
      throw new LicenseException ( "The licence does not include planned job executions " +
                                   "(Quartz/PlannedJobExecutions)." );
    }
    FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    // An open bound is sent as null, which the agent's Long parameter accepts.
    Long from = timePeriod.getFrom () == null ? null : timePeriod.getFrom ().getTimeInMillis ();
    Long to = timePeriod.getTo () == null ? null : timePeriod.getTo ().getTimeInMillis ();
    @SuppressWarnings ( "unchecked" )
    List<Map<String, Object>> planned = execute ( connection, m -> (List<Map<String, Object>>) m.invokeAgent (
      "getPlannedJobExecutions", new String[] { STRING, LONG, LONG, "int" }, jobGroupName, from, to, maxResults ) );
    QuartzPlannedJobExecutions executions = new QuartzPlannedJobExecutions ();
    for ( Map<String, Object> data : planned )
    {
      QuartzPlannedJobExecution execution = new QuartzPlannedJobExecution ();
      execution.setJobGroupName ( (String) data.get ( "jobGroup" ) );
      execution.setJobName ( (String) data.get ( "jobName" ) );
      execution.setTriggerGroupName ( (String) data.get ( "triggerGroup" ) );
      execution.setTriggerName ( (String) data.get ( "triggerName" ) );
      execution.setFireTime ( toCalendar ( data.get ( "fireTime" ), timeZone ) );
      // The filter query runs here on each execution after fetching, so the agent's limit is
      // applied before the filter.
      if ( matcher.matches ( execution ) )
      {
        executions.getExecution ().add ( execution );
      }
    }
    // the agent gives one more of each trigger than asked for when the period holds more
    List<QuartzPlannedJobExecution> matching = executions.getExecution ();
    // With maxResults 3 and 4 matching executions, the result is marked incomplete and cut to the
    // first 3; with 3 or fewer it is complete.
    executions.setComplete ( matching.size () <= maxResults );
    if ( matching.size () > maxResults )
    {
      // Clearing the subList truncates the list in place.
      matching.subList ( maxResults, matching.size () ).clear ();
    }
    return executions;
  }

  @Override
  public List<Calendar> getJobNextFireTimes ( SchedulerConnection connection, String jobGroupName, String jobName,
    Integer maxResults )
  {
    return getJobNextFireTimes ( connection, jobGroupName, jobName, maxResults, TimeZone.getDefault () );
  }

  private List<Calendar> getJobNextFireTimes ( SchedulerConnection connection, String jobGroupName, String jobName,
    Integer maxResults, TimeZone timeZone )
  {
    // A null limit means DEFAULT_MAX_NEXT_FIRE_TIMES, i.e. 10.
    int max = maxResults == null ? DEFAULT_MAX_NEXT_FIRE_TIMES : maxResults;
    List<Object> fireTimes = execute ( connection, m ->
    {
      List<Object> times = new ArrayList<> ();
      // Each trigger is asked for max times, since any one of them may hold all of the earliest: 3
      // triggers and max 10 gather up to 30 times.
      for ( Map<String, Object> trigger : m.getAgentTriggers ( jobGroupName, jobName ) )
      {
        times.addAll ( (List<?>) m.invokeAgent ( "getNextFireTimes", new String[] { STRING, STRING, "int" },
                                                 trigger.get ( "group" ), trigger.get ( "name" ), max ) );
      }
      return times;
    } );
    // The agent gives epoch milliseconds as Long; sorting merges the triggers' times into one
    // ascending list.
    fireTimes.sort ( Comparator.comparing ( time -> (Long) time ) );
    // Only the first max are kept: of the 30 above, the earliest 10. Two triggers firing at the
    // same instant both keep their time.
    return toCalendars ( fireTimes.subList ( 0, Math.min ( max, fireTimes.size () ) ), timeZone );
  }

  @Override
  public List<ClassDesc> getAvailableJobClasses ( SchedulerConnection connection )
  {
    // Shares the helper that getScheduler uses inside its own connection.
    return execute ( connection, QuartzSchedulerService::getAvailableJobClasses );
  }

  @Override
  public List<QuartzJobGroup> getJobGroups ( SchedulerConnection connection )
  {
    List<String> names = execute ( connection, m -> toStrings ( m.read ( "JobGroupNames" ) ) );
    List<QuartzJobGroup> jobGroups = new ArrayList<> ();
    // The TreeSet removes duplicates and sorts: ["b", "a", "a"] gives groups a and b.
    for ( String name : new TreeSet<> ( names ) )
    {
      jobGroups.add ( new QuartzJobGroup ( name ) );
    }
    return jobGroups;
  }

  @Override
  public void pauseJobGroup ( SchedulerConnection connection, String jobGroupName )
  {
    execute ( connection, m -> m.invoke ( "pauseJobGroup", jobGroupName ) );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.JOB_GROUP, "PAUSE", jobGroupName, null, null,
                                       null, null );
  }

  @Override
  public void resumeJobGroup ( SchedulerConnection connection, String jobGroupName )
  {
    execute ( connection, m -> m.invoke ( "resumeJobGroup", jobGroupName ) );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.JOB_GROUP, "RESUME", jobGroupName, null,
                                       null, null, null );
  }

  @Override
  public List<QuartzTriggerGroup> getTriggerGroups ( SchedulerConnection connection )
  {
    // The names read are completed with the paused flag in toTriggerGroups, over the same
    // connection.
    return execute ( connection, m -> toTriggerGroups ( toStrings ( m.read ( "TriggerGroupNames" ) ), m ) );
  }

  @Override
  public List<QuartzTriggerGroup> getTriggerGroupsOfJob ( SchedulerConnection connection, String jobGroupName,
    String jobName )
  {
    return execute ( connection, m ->
    {
      List<String> names = new ArrayList<> ();
      // One group per trigger, so a job with two triggers in one group gives that group twice;
      // toTriggerGroups removes the duplicate.
      for ( CompositeData trigger : toRows ( m.invoke ( "getTriggersOfJob", jobName, jobGroupName ) ) )
      {
        names.add ( (String) trigger.get ( "group" ) );
      }
      return toTriggerGroups ( names, m );
    } );
  }

  @Override
  public void pauseTriggerGroup ( SchedulerConnection connection, String triggerGroupName )
  {
    execute ( connection, m -> m.invoke ( "pauseTriggerGroup", triggerGroupName ) );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.TRIGGER_GROUP, "PAUSE", null, null,
                                       triggerGroupName, null, null );
  }

  @Override
  public void resumeTriggerGroup ( SchedulerConnection connection, String triggerGroupName )
  {
    execute ( connection, m -> m.invoke ( "resumeTriggerGroup", triggerGroupName ) );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.TRIGGER_GROUP, "RESUME", null, null,
                                       triggerGroupName, null, null );
  }

  @Override
  public List<QuartzTriggerWithJobDetail> getTriggersWithJobDetail ( SchedulerConnection connection,
    String triggerGroupName, String filterQuery, Locale locale )
  {
    return getTriggersWithJobDetail ( connection, triggerGroupName, filterQuery, locale, TimeZone.getDefault () );
  }

  private List<QuartzTriggerWithJobDetail> getTriggersWithJobDetail ( SchedulerConnection connection,
    String triggerGroupName, String filterQuery, Locale locale, TimeZone timeZone )
  {
    FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    boolean monitoring = isPollMonitoring ();
    return execute ( connection, m ->
    {
      // All jobs are fetched once and looked up by full name for each trigger.
      Map<String, CompositeData> jobDetails = getJobDetailsByFullName ( m );
      List<QuartzTriggerWithJobDetail> triggersWithJobDetail = new ArrayList<> ();
      for ( Map<String, Object> data : m.getAgentTriggers ( null, null ) )
      {
        QuartzTrigger trigger = toTrigger ( data, timeZone );
        // Unsupported kinds come back null and are skipped with the triggers of other groups.
        if ( trigger == null ||
          ( triggerGroupName != null && !triggerGroupName.equals ( trigger.getGroup ().getName () ) ) )
        {
          continue;
        }
        CompositeData jobDetailData =
          jobDetails.get ( getFullName ( trigger.getJobGroupName (), trigger.getJobName () ) );
        // A trigger whose job is not among the listed jobs is left out.
        if ( jobDetailData == null )
        {
          continue;
        }
        // a job detail of its own for each trigger: callers change its monitoring URL
        QuartzTriggerWithJobDetail triggerWithJobDetail =
          new QuartzTriggerWithJobDetail ( trigger, toJobDetail ( jobDetailData ) );
        // The filter query sees trigger and job together; monitoring URLs are set only on matches.
        if ( matcher.matches ( triggerWithJobDetail ) )
        {
          setMonitoringUrl ( connection, trigger, monitoring );
          setMonitoringUrl ( connection, triggerWithJobDetail.getJobDetail (), monitoring );
          triggersWithJobDetail.add ( triggerWithJobDetail );
        }
      }
      return triggersWithJobDetail;
    } );
  }

  @Override
  public List<QuartzTrigger> getTriggersOfJob ( SchedulerConnection connection, String jobGroupName,
    String jobName, String filterQuery, Locale locale )
  {
    return getTriggersOfJob ( connection, jobGroupName, jobName, filterQuery, locale, TimeZone.getDefault () );
  }

  private List<QuartzTrigger> getTriggersOfJob ( SchedulerConnection connection, String jobGroupName,
    String jobName, String filterQuery, Locale locale, TimeZone timeZone )
  {
    FilterQueryMatcher matcher = new FilterQueryMatcher ( filterQuery );
    boolean monitoring = isPollMonitoring ();
    List<QuartzTrigger> triggers = new ArrayList<> ();
    // The agent is asked for one job's triggers; the result keeps the agent's order.
    for ( Map<String, Object> data : execute ( connection, m -> m.getAgentTriggers ( jobGroupName, jobName ) ) )
    {
      QuartzTrigger trigger = toTrigger ( data, timeZone );
      if ( trigger != null && matcher.matches ( trigger ) )
      {
        setMonitoringUrl ( connection, trigger, monitoring );
        triggers.add ( trigger );
      }
    }
    return triggers;
  }

  @Override
  public QuartzTrigger getTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName,
    Locale locale )
  {
    return getTrigger ( connection, triggerGroupName, triggerName, locale, TimeZone.getDefault () );
  }

  private QuartzTrigger getTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName,
    Locale locale, TimeZone timeZone )
  {
    boolean monitoring = isPollMonitoring ();
    @SuppressWarnings ( "unchecked" )
    Map<String, Object> data = execute ( connection, m -> (Map<String, Object>) m.invokeAgent (
      "getTrigger", new String[] { STRING, STRING }, triggerGroupName, triggerName ) );
    // Null when the agent has no such trigger or its kind is not supported.
    QuartzTrigger trigger = data == null ? null : toTrigger ( data, timeZone );
    // setMonitoringUrl accepts a null trigger, so no check is needed here.
    setMonitoringUrl ( connection, trigger, monitoring );
    return trigger;
  }

  @Override
  public void addTrigger ( SchedulerConnection connection, QuartzTrigger trigger )
  {
    // Read before connecting; the limit is per job, not per scheduler.
    int maxTriggers = getFeatureValueInteger ( "MaxTriggersPerJob" );
    execute ( connection, m ->
    {
      // The MBean's row count includes triggers of every kind, even those this service leaves out
      // of its lists; with a limit of 3 and 3 rows the new trigger is refused.
      if ( toRows ( m.invoke ( "getTriggersOfJob", trigger.getJobName (), trigger.getJobGroupName () ) ).size () >=
        maxTriggers )
      {
        throw new LicenseException ( "The licence allows at most " + maxTriggers +
                                     " triggers per job (Quartz/MaxTriggersPerJob)." );
      }
      // replace false makes the agent schedule a new trigger; the PAUSED state travels in the map.
      return m.invokeAgent ( "scheduleTrigger", new String[] { Map.class.getName (), "boolean" },
                             toTriggerData ( trigger ), false );
    } );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.TRIGGER, "ADD",
                                       trigger.getJobGroupName (), trigger.getJobName (),
                                       trigger.getGroup ().getName (), trigger.getName (), null );
  }

  @Override
  public void updateTrigger ( SchedulerConnection connection, QuartzTrigger trigger )
  {
    // replace true replaces the trigger of the same group and name.
    execute ( connection, m -> m.invokeAgent ( "scheduleTrigger", new String[] { Map.class.getName (), "boolean" },
                                               toTriggerData ( trigger ), true ) );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.TRIGGER, "UPDATE",
                                       trigger.getJobGroupName (), trigger.getJobName (),
                                       trigger.getGroup ().getName (), trigger.getName (), null );
  }

  @Override
  public void deleteTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName )
  {
    // Quartz's unscheduleJob removes a single trigger; like the others, it takes the name before
    // the group.
    execute ( connection, m -> m.invoke ( "unscheduleJob", triggerName, triggerGroupName ) );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.TRIGGER, "DELETE", null, null,
                                       triggerGroupName, triggerName, null );
  }

  @Override
  public void pauseTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName )
  {
    execute ( connection, m -> m.invoke ( "pauseTrigger", triggerName, triggerGroupName ) );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.TRIGGER, "PAUSE", null, null,
                                       triggerGroupName, triggerName, null );
  }

  @Override
  public void resumeTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName )
  {
    execute ( connection, m -> m.invoke ( "resumeTrigger", triggerName, triggerGroupName ) );
    auditTrailService.addQuartzEntry ( connection, AuditTrailEntryCategory.TRIGGER, "RESUME", null, null,
                                       triggerGroupName, triggerName, null );
  }

  @Override
  public List<Calendar> getTriggerNextFireTimes ( SchedulerConnection connection, String triggerGroupName,
    String triggerName, Integer maxResults )
  {
    return getTriggerNextFireTimes ( connection, triggerGroupName, triggerName, maxResults, TimeZone.getDefault () );
  }

  private List<Calendar> getTriggerNextFireTimes ( SchedulerConnection connection, String triggerGroupName,
    String triggerName, Integer maxResults, TimeZone timeZone )
  {
    int max = maxResults == null ? DEFAULT_MAX_NEXT_FIRE_TIMES : maxResults;
    // Computed by the agent from the stored trigger; the Long millis it gives become Calendars in
    // order.
    return toCalendars ( execute ( connection, m -> (List<?>) m.invokeAgent (
      "getNextFireTimes", new String[] { STRING, STRING, "int" }, triggerGroupName, triggerName, max ) ), timeZone );
  }

  @Override
  public List<Calendar> getTriggerNextFireTimes ( SchedulerConnection connection, QuartzTrigger trigger,
    Integer maxResults )
  {
    return getTriggerNextFireTimes ( connection, trigger, maxResults, TimeZone.getDefault () );
  }

  private List<Calendar> getTriggerNextFireTimes ( SchedulerConnection connection, QuartzTrigger trigger,
    Integer maxResults, TimeZone timeZone )
  {
    int max = maxResults == null ? DEFAULT_MAX_NEXT_FIRE_TIMES : maxResults;
    // Converted first, so a trigger Quartz refuses throws IllegalArgumentException before any fire
    // time is computed.
    AbstractTrigger<?> quartzTrigger = toQuartzTrigger ( trigger );
    List<Calendar> fireTimes = new ArrayList<> ();
    // from now on; a trigger starting now fires now
    Date fireTime = quartzTrigger.getFireTimeAfter ( new Date ( System.currentTimeMillis () - 1 ) );
    // Stops at max times or when the trigger has no more: a simple trigger with repeat count 2
    // fires 3 times, then gives null.
    while ( fireTime != null && fireTimes.size () < max )
    {
      fireTimes.add ( DateTimeUtils.date2Calendar ( fireTime, timeZone ) );
      // Each next time is computed after the one found, which walks the schedule forward.
      fireTime = quartzTrigger.getFireTimeAfter ( fireTime );
    }
    return fireTimes;
  }

  @Override
  public List<QuartzCalendar> getCalendars ( SchedulerConnection connection )
  {
    @SuppressWarnings ( "unchecked" )
    List<Map<String, Object>> data = execute ( connection, m -> (List<Map<String, Object>>) m.invokeAgent (
      "getCalendars", new String[0] ) );
    List<QuartzCalendar> calendars = new ArrayList<> ();
    // The list keeps the agent's order; the time zone stays the id string the agent gives.
    for ( Map<String, Object> calendarData : data )
    {
      QuartzCalendar calendar = new QuartzCalendar ();
      calendar.setName ( (String) calendarData.get ( "name" ) );
      calendar.setType ( (String) calendarData.get ( "type" ) );
      calendar.setDescription ( (String) calendarData.get ( "description" ) );
      calendar.setTimeZone ( (String) calendarData.get ( "timeZone" ) );
      calendars.add ( calendar );
    }
    return calendars;
  }

  private static <T> T execute ( SchedulerConnection connection, MBeanCallback<T> callback )
  {
    // Parsed on each call; a malformed object name throws IllegalArgumentException before
    // connecting.
    ObjectName objectName = toObjectName ( connection.getSchedulerObjectName () );
    // A fresh QuartzMBean per call keeps the version and instance id caches within one connection.
    return RemoteJmxConnector.execute ( connection.getRemoteJmxService (),
                                        c -> callback.doWithMBean ( new QuartzMBean ( c, objectName ) ) );
  }

  private boolean isPollMonitoring ()
  {
    // Read on each call, and once per call by the list methods, not once per item.
    return licensedProductFeatures.getFeatureValueBoolean ( FEATURE_SET, "PollMonitoring" );
  }

  private int getFeatureValueInteger ( String featureId )
  {
    // The feature's value is taken from the map of the feature set and unboxed to an int.
    return (Integer) licensedProductFeatures.getFeatures ( FEATURE_SET ).get ( featureId );
  }

  private static List<ClassDesc> getAvailableJobClasses ( QuartzMBean mbean )
    throws JMException, IOException
  {
    List<ClassDesc> classDescs = new ArrayList<> ();
    for ( Object data : (List<?>) mbean.invokeAgent ( "getAvailableJobClasses", new String[0] ) )
    {
      Map<?, ?> classData = (Map<?, ?>) data;
      // Each agent entry is a map holding the class name and its location.
      classDescs.add ( new ClassDesc ( (String) classData.get ( "className" ), (String) classData.get ( "location" ) ) );
    }
    return classDescs;
  }

  /**
   * @return the MBean's job details by full name group.name
   */
  private static Map<String, CompositeData> getJobDetailsByFullName ( QuartzMBean mbean )
    throws JMException, IOException
  {
    // Keyed as getFullName writes it, to match the keys built from execution contexts and trigger
    // maps.
    Map<String, CompositeData> jobDetails = new HashMap<> ();
    for ( CompositeData data : toRows ( mbean.read ( "AllJobDetails" ) ) )
    {
      jobDetails.put ( getFullName ( data.get ( "group" ), data.get ( "name" ) ), data );
    }
    return jobDetails;
  }

  private static List<QuartzTriggerGroup> toTriggerGroups ( Collection<String> names, QuartzMBean mbean )
    throws JMException, IOException
  {
    // Read once for all groups rather than once per group.
    List<String> pausedNames = toStrings ( mbean.read ( "PausedTriggerGroups" ) );
    List<QuartzTriggerGroup> triggerGroups = new ArrayList<> ();
    // The TreeSet sorts and removes duplicates, so each group appears once.
    for ( String name : new TreeSet<> ( names ) )
    {
      triggerGroups.add ( new QuartzTriggerGroup ( name, pausedNames.contains ( name ) ) );
    }
    return triggerGroups;
  }

  /**
   * @return the full name of a job or trigger as Quartz 1.x writes it
   */
  private static String getFullName ( Object group, Object name )
  {
    // Group "DEFAULT" and name "job1" give "DEFAULT.job1"; string concatenation writes a null
    // group as "null".
    return group + "." + name;
  }

  private static void setMonitoringUrl ( SchedulerConnection connection, QuartzJobDetail jobDetail,
    boolean monitoring )
  {
    if ( monitoring )
    {
      jobDetail.setMonitoringUrl ( getMonitoringUrl ( "job", connection, jobDetail.getGroup ().getName (),
                                                      jobDetail.getName () ) );
    }
  }

  private static void setMonitoringUrl ( SchedulerConnection connection, QuartzTrigger trigger, boolean monitoring )
  {
    // A null trigger is passed over, as getTrigger may give one.
    if ( monitoring && trigger != null )
    {
      trigger.setMonitoringUrl ( getMonitoringUrl ( "trigger", connection, trigger.getGroup ().getName (),
                                                    trigger.getName () ) );
    }
  }

  /**
   * @return the monitor action's clean URL, the names as path segments
   */
  private static String getMonitoringUrl ( String kind, SchedulerConnection connection, String group, String name )
  {
    try
    {
      // Connection id 7, group "my group" and name "a/b" give
      // "monitor/quartz/job/7/my%20group/a%2Fb": URLEncoder writes a space as "+", turned into %20
      // for a path, and a "/" as %2F, so each name stays one segment; a literal "+" is encoded as
      // %2B, so the replace affects only spaces.
      return "monitor/quartz/" + kind + '/' + connection.getId () + '/' +
        URLEncoder.encode ( group, "UTF-8" ).replace ( "+", "%20" ) + '/' +
        URLEncoder.encode ( name, "UTF-8" ).replace ( "+", "%20" );
    }
    catch ( UnsupportedEncodingException e )
    {
      // UTF-8 is a charset every JVM must support, so this is not reached in practice.
      throw new IllegalStateException ( e );
    }
  }

  /**
   * @param names String[] (Quartz 1.x) or a collection of String
   */
  @SuppressWarnings ( "unchecked" )
  private static List<String> toStrings ( Object names )
  {
    // An absent list gives an empty, mutable list.
    if ( names == null )
    {
      return new ArrayList<> ();
    }
    // Always a new ArrayList, so callers may change the result without touching the MBean's value.
    return names instanceof String[] ? new ArrayList<> ( Arrays.asList ( (String[]) names ) ) :
      new ArrayList<> ( (Collection<String>) names );
  }

  /**
   * @param data TabularData or a list of CompositeData (some Quartz 2.x operations)
   */
  @SuppressWarnings ( "unchecked" )
  private static Collection<CompositeData> toRows ( Object data )
  {
    // TabularData rows are CompositeData; any other value is taken as already being a collection
    // of them.
    return data instanceof TabularData ? (Collection<CompositeData>) ( (TabularData) data ).values () :
      (Collection<CompositeData>) data;
  }

  private static QuartzJobDetail toJobDetail ( CompositeData data )
  {
    QuartzJobDetail jobDetail = new QuartzJobDetail ();
    jobDetail.setGroup ( new QuartzJobGroup ( (String) data.get ( "group" ) ) );
    jobDetail.setName ( (String) data.get ( "name" ) );
    jobDetail.setDescription ( (String) data.get ( "description" ) );
    jobDetail.setJobClass ( (String) data.get ( "jobClass" ) );
    jobDetail.setDurability ( (Boolean) data.get ( "durability" ) );
    jobDetail.setShouldRecover ( (Boolean) data.get ( "shouldRecover" ) );
    // Only string keys and values are read, as QuartzJobDataMap holds strings.
    jobDetail.setJobDataMap ( toJobDataMap ( (TabularData) data.get ( "jobDataMap" ) ) );
    return jobDetail;
  }

  private static QuartzJobDataMap toJobDataMap ( TabularData data )
  {
    QuartzJobDataMap jobDataMap = new QuartzJobDataMap ();
    for ( CompositeData entry : toRows ( data ) )
    {
      jobDataMap.put ( (String) entry.get ( "key" ), (String) entry.get ( "value" ) );
    }
    return jobDataMap;
  }

  /**
   * @return the agent's job map of the job
   */
  private static HashMap<String, Object> toJobData ( QuartzJobDetail jobDetail )
  {
    // JDK types only, so the agent's JVM can read the map without this application's classes.
    HashMap<String, Object> data = new HashMap<> ();
    data.put ( "name", jobDetail.getName () );
    data.put ( "group", jobDetail.getGroup ().getName () );
    data.put ( "description", jobDetail.getDescription () );
    data.put ( "jobClass", jobDetail.getJobClass () );
    data.put ( "durability", jobDetail.isDurability () );
    data.put ( "shouldRecover", jobDetail.isShouldRecover () );
    // A copy of the job data map, or an empty map when there is none, so the agent never gets null
    // there.
    data.put ( "jobDataMap", jobDetail.getJobDataMap () == null ? new HashMap<> () :
      new HashMap<> ( jobDetail.getJobDataMap () ) );
    return data;
  }

  /**
   * @return the job detail as Quartz's JobDetailSupport reads it; Quartz 1.x has the item volatility
   */
  private static CompositeData toCompositeData ( QuartzJobDetail jobDetail, boolean quartz1 )
    throws OpenDataException
  {
    // Rows of key and value strings, indexed by key; keys from a Map are unique, so each row can
    // be added.
    CompositeType entryType = new CompositeType ( "JobDataMap", "JobDataMap", new String[] { "key", "value" },
                                                  new String[] { "key", "value" },
                                                  new OpenType<?>[] { SimpleType.STRING, SimpleType.STRING } );
    TabularData jobDataMap =
      new TabularDataSupport ( new TabularType ( "JobDataMap", "JobDataMap", entryType, new String[] { "key" } ) );
    if ( jobDetail.getJobDataMap () != null )
    {
      for ( Map.Entry<String, String> entry : jobDetail.getJobDataMap ().entrySet () )
      {
        jobDataMap.put ( new CompositeDataSupport ( entryType, new String[] { "key", "value" },
                                                    new Object[] { entry.getKey (), entry.getValue () } ) );
      }
    }
    // Starts from the agent's map and sorts the item names; the jobDataMap HashMap is then
    // replaced by the TabularData built above.
    Map<String, Object> items = new TreeMap<> ( toJobData ( jobDetail ) );
    items.put ( "jobDataMap", jobDataMap );
    if ( quartz1 )
    {
      // Quartz 1.x job details have a volatility item, always written as false.
      items.put ( "volatility", false );
    }
    String[] names = items.keySet ().toArray ( new String[0] );
    OpenType<?>[] types = new OpenType<?>[names.length];
    for ( int i = 0; i < names.length; i++ )
    {
      Object value = items.get ( names[i] );
      // The open type follows each value: TabularData gets the table type, Boolean BOOLEAN, and
      // the rest STRING, null description included, which CompositeDataSupport accepts as a null
      // value.
      types[i] = value instanceof TabularData ? jobDataMap.getTabularType () :
        value instanceof Boolean ? SimpleType.BOOLEAN : SimpleType.STRING;
    }
    // Item names serve as descriptions too; the composite's items are durability, description,
    // group, jobClass, jobDataMap, name, shouldRecover and, for 1.x, volatility.
    return new CompositeDataSupport ( new CompositeType ( "JobDetail", "JobDetail", names, names, types ), items );
  }

  /**
   * @return the trigger of an agent's trigger map, null for another kind than simple, cron and
   *         calendar interval
   */
  @SuppressWarnings ( "unchecked" )
  private static QuartzTrigger toTrigger ( Map<String, Object> data, TimeZone timeZone )
  {
    QuartzTrigger trigger;
    // String.valueOf turns a missing type into "null", which falls to default instead of failing
    // in the switch.
    switch ( String.valueOf ( data.get ( "type" ) ) )
    {
      case "SIMPLE":
        QuartzSimpleTrigger simpleTrigger = new QuartzSimpleTrigger ();
        // The casts follow the agent's JDK types: simple triggers give a Long interval, calendar
        // interval ones an Integer.
        simpleTrigger.setRepeatCount ( (Integer) data.get ( "repeatCount" ) );
        simpleTrigger.setRepeatInterval ( (Long) data.get ( "repeatInterval" ) );
        simpleTrigger.setTimesTriggered ( (Integer) data.get ( "timesTriggered" ) );
        trigger = simpleTrigger;
        break;
      case "CRON":
        QuartzCronTrigger cronTrigger = new QuartzCronTrigger ();
        cronTrigger.setCronExpression ( (String) data.get ( "cronExpression" ) );
        cronTrigger.setTimeZone ( (String) data.get ( "timeZone" ) );
        trigger = cronTrigger;
        break;
      case "CALENDAR_INTERVAL":
        QuartzCalendarIntervalTrigger calendarIntervalTrigger = new QuartzCalendarIntervalTrigger ();
        calendarIntervalTrigger.setRepeatInterval ( (Integer) data.get ( "repeatInterval" ) );
        calendarIntervalTrigger.setRepeatIntervalUnit ( (String) data.get ( "repeatIntervalUnit" ) );
        calendarIntervalTrigger.setTimesTriggered ( (Integer) data.get ( "timesTriggered" ) );
        trigger = calendarIntervalTrigger;
        break;
      default:
        log.debug ( "Trigger {}.{} of class {} left out", data.get ( "group" ), data.get ( "name" ),
                    data.get ( "className" ) );
        return null;
    }
    // The paused flag of the group is false here; a paused trigger shows through its state.
    trigger.setGroup ( new QuartzTriggerGroup ( (String) data.get ( "group" ), false ) );
    trigger.setName ( (String) data.get ( "name" ) );
    trigger.setJobGroupName ( (String) data.get ( "jobGroup" ) );
    trigger.setJobName ( (String) data.get ( "jobName" ) );
    trigger.setDescription ( (String) data.get ( "description" ) );
    trigger.setCalendarName ( (String) data.get ( "calendarName" ) );
    trigger.setPriority ( (Integer) data.get ( "priority" ) );
    trigger.setMisfireInstruction ( (Integer) data.get ( "misfireInstruction" ) );
    trigger.setStartTime ( toCalendar ( data.get ( "startTime" ), timeZone ) );
    trigger.setEndTime ( toCalendar ( data.get ( "endTime" ), timeZone ) );
    trigger.setNextFireTime ( toCalendar ( data.get ( "nextFireTime" ), timeZone ) );
    trigger.setPreviousFireTime ( toCalendar ( data.get ( "previousFireTime" ), timeZone ) );
    trigger.setFinalFireTime ( toCalendar ( data.get ( "finalFireTime" ), timeZone ) );
    // A missing state leaves the trigger's state unset.
    if ( data.get ( "state" ) != null )
    {
      trigger.setState ( QuartzTriggerState.fromValue ( (String) data.get ( "state" ) ) );
    }
    if ( data.get ( "jobDataMap" ) != null )
    {
      // Added to the trigger's own map rather than replacing it.
      trigger.getJobDataMap ().putAll ( (Map<String, String>) data.get ( "jobDataMap" ) );
    }
    return trigger;
  }

  /**
   * @return the trigger of an execution whose trigger is no longer stored (e.g. the one-shot trigger
   *         of a job run now), as a simple trigger with what the execution context tells of it
   */
  private static QuartzTrigger toRemovedTrigger ( CompositeData context, boolean quartz1, String triggerFullName,
    QuartzJobDetail jobDetail, TimeZone timeZone )
  {
    QuartzSimpleTrigger trigger = new QuartzSimpleTrigger ();
    // Splits at the first dot: "MANUAL.MT_1" gives group "MANUAL" and name "MT_1"; only used for
    // 1.x full names.
    int dot = triggerFullName.indexOf ( '.' );
    trigger.setGroup ( new QuartzTriggerGroup ( quartz1 ? triggerFullName.substring ( 0, dot ) :
      (String) context.get ( "triggerGroup" ), false ) );
    trigger.setName ( quartz1 ? triggerFullName.substring ( dot + 1 ) : (String) context.get ( "triggerName" ) );
    // The job names come from the execution's job, since the context holds no trigger fields but
    // times.
    trigger.setJobGroupName ( jobDetail.getGroup ().getName () );
    trigger.setJobName ( jobDetail.getName () );
    // Only the previous and next fire times are known from the context; the other fields stay
    // unset.
    trigger.setPreviousFireTime ( toCalendar ( context.get ( "previousFireTime" ), timeZone ) );
    trigger.setNextFireTime ( toCalendar ( context.get ( "nextFireTime" ), timeZone ) );
    return trigger;
  }

  /**
   * @return the agent's trigger map of the trigger (JDK types only)
   */
  private static HashMap<String, Object> toTriggerData ( QuartzTrigger trigger )
  {
    HashMap<String, Object> data = new HashMap<> ();
    data.put ( "group", trigger.getGroup ().getName () );
    data.put ( "name", trigger.getName () );
    data.put ( "jobGroup", trigger.getJobGroupName () );
    data.put ( "jobName", trigger.getJobName () );
    data.put ( "description", trigger.getDescription () );
    data.put ( "calendarName", trigger.getCalendarName () );
    data.put ( "priority", trigger.getPriority () );
    data.put ( "misfireInstruction", trigger.getMisfireInstruction () );
    // Times go as epoch milliseconds, null for an open start or end.
    data.put ( "startTime", trigger.getStartTime () == null ? null : trigger.getStartTime ().getTimeInMillis () );
    data.put ( "endTime", trigger.getEndTime () == null ? null : trigger.getEndTime ().getTimeInMillis () );
    // The state goes as its string value, which the agent reads to pause the trigger.
    data.put ( "state", trigger.getState () == null ? null : trigger.getState ().value () );
    data.put ( "jobDataMap", trigger.getJobDataMap () == null ? new HashMap<String, String> () :
      new HashMap<> ( trigger.getJobDataMap () ) );
    // Simple and cron triggers are told by class; every other trigger is taken as a calendar
    // interval trigger.
    if ( trigger instanceof QuartzSimpleTrigger )
    {
      data.put ( "type", "SIMPLE" );
      data.put ( "repeatCount", ( (QuartzSimpleTrigger) trigger ).getRepeatCount () );
      data.put ( "repeatInterval", ( (QuartzSimpleTrigger) trigger ).getRepeatInterval () );
    }
    else if ( trigger instanceof QuartzCronTrigger )
    {
      data.put ( "type", "CRON" );
      data.put ( "cronExpression", ( (QuartzCronTrigger) trigger ).getCronExpression () );
      data.put ( "timeZone", ( (QuartzCronTrigger) trigger ).getTimeZone () );
    }
    else
    {
      data.put ( "type", "CALENDAR_INTERVAL" );
      data.put ( "repeatInterval", ( (QuartzCalendarIntervalTrigger) trigger ).getRepeatInterval () );
      data.put ( "repeatIntervalUnit", ( (QuartzCalendarIntervalTrigger) trigger ).getRepeatIntervalUnit () );
    }
    return data;
  }

  /**
   * @return the trigger as a Quartz 2 trigger of this JVM, its start now when it has none
   * @throws IllegalArgumentException for a trigger Quartz refuses, caused by Quartz's error
   */
  private static AbstractTrigger<?> toQuartzTrigger ( QuartzTrigger trigger )
  {
    AbstractTrigger<?> quartzTrigger;
    try
    {
      if ( trigger instanceof QuartzSimpleTrigger )
      {
        // Only repeat count and interval are set; start and end follow after the branches.
        SimpleTriggerImpl simpleTrigger = new SimpleTriggerImpl ();
        simpleTrigger.setRepeatCount ( ( (QuartzSimpleTrigger) trigger ).getRepeatCount () );
        simpleTrigger.setRepeatInterval ( ( (QuartzSimpleTrigger) trigger ).getRepeatInterval () );
        quartzTrigger = simpleTrigger;
      }
      else if ( trigger instanceof QuartzCronTrigger )
      {
        CronTriggerImpl cronTrigger = new CronTriggerImpl ();
        String timeZoneId = ( (QuartzCronTrigger) trigger ).getTimeZone ();
        // Without a time zone, CronTriggerImpl keeps this JVM's default time zone.
        if ( timeZoneId != null )
        {
          cronTrigger.setTimeZone ( TimeZone.getTimeZone ( timeZoneId ) );
        }
        // A malformed cron expression throws the ParseException caught below.
        cronTrigger.setCronExpression ( ( (QuartzCronTrigger) trigger ).getCronExpression () );
        quartzTrigger = cronTrigger;
      }
      else
      {
        CalendarIntervalTriggerImpl calendarIntervalTrigger = new CalendarIntervalTriggerImpl ();
        calendarIntervalTrigger.setRepeatInterval ( ( (QuartzCalendarIntervalTrigger) trigger ).getRepeatInterval () );
        // The unit string must be a DateBuilder.IntervalUnit name such as "DAY"; an unknown name
        // throws IllegalArgumentException from Enum.valueOf directly, not through the catch below.
        calendarIntervalTrigger.setRepeatIntervalUnit ( DateBuilder.IntervalUnit.valueOf (
          ( (QuartzCalendarIntervalTrigger) trigger ).getRepeatIntervalUnit () ) );
        quartzTrigger = calendarIntervalTrigger;
      }
      // No start means the trigger starts now.
      quartzTrigger.setStartTime ( trigger.getStartTime () == null ? new Date () : trigger.getStartTime ().getTime () );
      // No end leaves the trigger without an end time.
      quartzTrigger.setEndTime ( trigger.getEndTime () == null ? null : trigger.getEndTime ().getTime () );
    }
    catch ( ParseException e )
    {
      // The unchecked exception keeps Quartz's message and carries its ParseException as cause.
      throw new IllegalArgumentException ( "Invalid trigger: " + e.getMessage (), e );
    }
    return quartzTrigger;
  }

  /**
   * @param time Date (the Quartz MBean) or Long (the agent); null for none
   */
  private static Calendar toCalendar ( Object time, TimeZone timeZone )
  {
    if ( time == null )
    {
      return null;
    }
    // A Date comes from the Quartz MBean, a Long of epoch milliseconds from the agent: 60000 gives
    // one minute after the epoch in the given time zone.
    return DateTimeUtils.date2Calendar ( time instanceof Date ? (Date) time : new Date ( (Long) time ), timeZone );
  }

  private static List<Calendar> toCalendars ( List<?> times, TimeZone timeZone )
  {
    // Keeps the order of the times given; a null time stays a null entry.
    List<Calendar> calendars = new ArrayList<> ( times.size () );
    for ( Object time : times )
    {
      calendars.add ( toCalendar ( time, timeZone ) );
    }
    return calendars;
  }

  /**
   * @throws IllegalArgumentException for a malformed object name, caused by the JMX exception
   */
  private static ObjectName toObjectName ( String objectName )
  {
    try
    {
      // Unchecked, so it can build the static AGENT_OBJECT_NAME and the object name of each
      // connection in execute.
      return new ObjectName ( objectName );
    }
    catch ( MalformedObjectNameException e )
    {
      throw new IllegalArgumentException ( "Malformed object name: " + objectName, e );
    }
  }
}
