package com.selnotec.api.agent.scheduler.quartz.v1.listener;

import com.selnotec.agent.Agent;
import com.selnotec.agent.api.AgentException;
import com.selnotec.agent.api.IAgent;
import com.selnotec.agent.api.scheduler.common.job.IJobExecInterceptor;
import com.selnotec.agent.api.scheduler.common.log.ILoggingInterceptor;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent;
import com.selnotec.agent.api.scheduler.quartz.common.job.QuartzJobExecEvent;
import com.selnotec.domain.convert.enums.ExecStatusConverter;
import com.selnotec.domain.convert.enums.SchedulerTypeConverter;
import com.selnotec.domain.model.scheduler.ExecStatus;
import com.selnotec.domain.model.scheduler.SchedulerType;
import com.selnotec.domain.model.scheduler.quartz.JobExecutionContextParam;

import ext.org.slf4j.Logger;
import ext.org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.spi.SchedulerPlugin;

/**
 * SelnoTec Agent Quartz job listener to report job execution events.
 */
public class QuartzJobListener implements JobListener, SchedulerPlugin
{
  private static final Logger log = LoggerFactory.getLogger( QuartzJobListener.class );

  /**
   * The logging interceptor to intercept logging events produced by Quartz scheduler.
   */
  private ILoggingInterceptor loggingInterceptor;

  /**
   * The job execution event interceptor to report job execution events.
   */
  private IJobExecInterceptor<QuartzJobExecEvent> jobExecInterceptor;

  /**
   * Carries the event from jobToBeExecuted to jobWasExecuted. Quartz calls both for one execution
   * on the worker thread that runs the job, so per-thread storage keeps concurrently running jobs
   * apart.
   */
  private ThreadLocal<QuartzJobExecEvent> jobExecEventThreadLocal = new ThreadLocal();

  /**
   * Constructs a new instance.
   */
  public QuartzJobListener()
  {
    // Interceptors are resolved once here and kept for the life of the listener. The agent must
    // already be available when this listener is created.
    IAgent agent = Agent.getInstance();
    
    loggingInterceptor = agent.getLoggingInterceptor();
    jobExecInterceptor = agent.getJobExecInterceptor( SchedulerTypeConverter.INSTANCE.toString( SchedulerType.QUARTZ ) );
  }

  /**
   * {@inheritDoc}
   */
  public void initialize( String name, Scheduler scheduler ) throws SchedulerException
  {
  }

  /**
   * {@inheritDoc}
   */
  public void start()
  {
  }

  /**
   * {@inheritDoc}
   */
  public void shutdown()
  {
  }

  /**
   * {@inheritDoc}
   */
  public String getName()
  {
    // This also serves as the listener name, which Quartz requires to be unique among registered
    // listeners.
    return QuartzJobListener.class.getName();
  }

  /**
   * {@inheritDoc}
   */
  public void jobToBeExecuted( JobExecutionContext context )
  {
    log.debug( "Invoked jobToBeExecuted, context: {}", context );

    // start logging interception
    getLoggingInterceptor().startIntercept( Thread.currentThread() );

    // The start time is taken after interception has started, so log output produced while the
    // event is built already belongs to this execution.
    QuartzJobExecEvent jobExecEvent;
    try
    {
      jobExecEvent = createJobExecEvent( context, Calendar.getInstance() );
    }
    catch ( RuntimeException e )
    {
      // jobWasExecuted is not invoked for this execution, so interception stops here
      getLoggingInterceptor().stopIntercept( Thread.currentThread() );
      throw e;
    }
    jobExecEventThreadLocal.set( jobExecEvent );
  }

  /**
   * {@inheritDoc}
   */
  public void jobExecutionVetoed( JobExecutionContext context )
  {
    log.debug( "Invoked jobExecutionVetoed, context: {}", context );

    // One timestamp serves as both start and finish, since a vetoed job never runs.
    Calendar now = Calendar.getInstance();

    QuartzJobExecEvent jobExecEvent = createJobExecEvent( context, now );
    jobExecEvent.setFinishedAt( now );
    jobExecEvent.setExecStatus( ExecStatusConverter.INSTANCE.toString( ExecStatus.VETO ) );

    // No interception was started for a vetoed job, so the report carries an empty event list.
    getJobExecInterceptor().onJobExecutionEvent( jobExecEvent, Collections.<LoggingInterceptorEvent>emptyList() );
  }

  /**
   * {@inheritDoc}
   */
  public void jobWasExecuted( JobExecutionContext context, JobExecutionException jobException )
  {
    // Events are read before interception stops. Anything logged on this thread afterwards,
    // including the debug line below, is not part of this execution.
    List<LoggingInterceptorEvent> loggingEvents = getLoggingInterceptor().getLoggingEvents( Thread.currentThread() );

    // stop logging interception
    getLoggingInterceptor().stopIntercept( Thread.currentThread() );

    log.debug( "Invoked jobWasExecuted, context: {}, jobException: {}", context, jobException );

    // Requires jobToBeExecuted to have stored the event on this same thread.
    QuartzJobExecEvent jobExecEvent = jobExecEventThreadLocal.get();
    jobExecEvent.setFinishedAt( Calendar.getInstance() );
    jobExecEvent.setResult( context.getResult() );
    jobExecEvent.setException( jobException );
    // Whatever the job put into its context under the USER_DATA key, or null.
    jobExecEvent.setUserData( context.get( JobExecutionContextParam.USER_DATA ) );
    // Any JobExecutionException marks the run as ERROR, even if the job also set a result.
    jobExecEvent.setExecStatus( ExecStatusConverter.INSTANCE.toString( jobException == null ? ExecStatus.SUCCESS : ExecStatus.ERROR ) );

    // The event is removed before reporting, so the pooled worker thread does not carry it into
    // its next job, even if reporting throws.
    jobExecEventThreadLocal.remove();

    getJobExecInterceptor().onJobExecutionEvent( jobExecEvent, loggingEvents );
  }

  /**
   * Returns the logging interceptor to intercept logging events produced by Quartz scheduler.
   *
   * @return the logging interceptor to intercept logging events produced by Quartz scheduler
   */
  protected ILoggingInterceptor getLoggingInterceptor()
  {
    return loggingInterceptor;
  }

  /**
   * Returns the job execution event interceptor to report job execution events.
   *
   * @return the job execution event interceptor to report job execution events
   */
  protected IJobExecInterceptor<QuartzJobExecEvent> getJobExecInterceptor()
  {
    return jobExecInterceptor;
  }

  /**
   * Creates a new {@link QuartzJobExecEvent} instance.
   *
   * @param context the Quartz job execution context.
   * @param now the timestamp of the event, used as the start time of the execution.
   */
  protected QuartzJobExecEvent createJobExecEvent( JobExecutionContext context, Calendar now )
  {
    QuartzJobExecEvent jobExecEvent = new QuartzJobExecEvent();
    jobExecEvent.setJobId( getJobId( context ) );
    jobExecEvent.setStartedAt( now );

    Scheduler scheduler = context.getScheduler();

    SchedulerMetaData schedMetaData;
    try
    {
      // A failure here is rethrown as an unchecked AgentException, so no event is built.
      schedMetaData = scheduler.getMetaData();
    }
    catch ( SchedulerException e )
    {
      log.error( "Error obtaining scheduler meta-data.", e );

      throw new AgentException( "Error obtaining scheduler meta-data.", e );
    }

    jobExecEvent.setSchedName( schedMetaData.getSchedulerName() );
    jobExecEvent.setSchedInstanceId( schedMetaData.getSchedulerInstanceId() );
    // Resolved through private Quartz fields; see getSchedulerObjectName.
    jobExecEvent.setSchedObjectName( getSchedulerObjectName( context.getScheduler() ) );
    jobExecEvent.setSchedVersion( schedMetaData.getVersion() );

    JobDetail jobDetail = context.getJobDetail();

    jobExecEvent.setJobGroupName( jobDetail.getGroup() );
    jobExecEvent.setJobName( jobDetail.getName() );
    jobExecEvent.setJobClassName( jobDetail.getJobClass().getName() );
    jobExecEvent.setJobClassLocation( jobDetail.getJobClass().getProtectionDomain().getCodeSource().getLocation() );
    // The merged map combines job and trigger data, with trigger entries winning on equal keys.
    jobExecEvent.setJobDataMap( toEventJobDataMap( context.getMergedJobDataMap() ) );

    Trigger trigger = context.getTrigger();
    jobExecEvent.setTriggerGroupName( trigger.getGroup() );
    jobExecEvent.setTriggerName( trigger.getName() );
    jobExecEvent.setCalendarName( trigger.getCalendarName() );

    return jobExecEvent;
  }

  /**
   * Returns the object name of the MBean wrapping the scheduler instance that executed the job.
   *
   * @param scheduler the scheduler instance
   * @return the object name of the MBean wrapping the scheduler instance
   * @throws AgentException if the object name cannot be determined
   */
  protected ObjectName getSchedulerObjectName( Scheduler scheduler )
  {
    // getDeclaredField looks only at the exact runtime class. A subclass or proxy of the scheduler
    // therefore lacks "sched" and ends in AgentException.
    Class<?> schedulerClass = scheduler.getClass();

    try
    {
      // read the 'sched' field of the scheduler via reflection
      Field schedField = schedulerClass.getDeclaredField( "sched" );
      // Needed because the field is private.
      schedField.setAccessible( true );

      Object quartzScheduler = schedField.get( scheduler );

      // read the 'resources' field of the underlying Quartz scheduler via reflection
      Class<?> quartzSchedulerClass = quartzScheduler.getClass();
      Field resourcesField = quartzSchedulerClass.getDeclaredField( "resources" );
      resourcesField.setAccessible( true );

      QuartzSchedulerResources resources = ( QuartzSchedulerResources ) resourcesField.get( quartzScheduler );

      return new ObjectName( resources.getJMXObjectName() );
    }
    catch ( Exception e )
    {
      // Covers missing fields, access failures, a null field value and a malformed JMX name alike.
      throw new AgentException( "Cannot obtain object name of the MBean wrapping Quartz scheduler instance: " + scheduler, e );
    }
  }

  /**
   * Returns the ID of the job.
   *
   * @param context the job execution context
   * @return the ID of the job
   */
  protected String getJobId( JobExecutionContext context )
  {
    // Group and name are joined by a dot. For example, group "DEFAULT" and job "report" give
    // "DEFAULT.report".
    return context.getJobDetail().getFullName();
  }

  private Map<String, String> toEventJobDataMap( JobDataMap quartzJobDataMap )
  {
    // Keeps the iteration order of the Quartz map. Keys and values are stored as their toString()
    // forms; a null value stays null.
    Map<String, String> jobDataMap = new LinkedHashMap();

    Set<Map.Entry> entrySet = quartzJobDataMap.entrySet();
    for ( Map.Entry qEntry : entrySet )
    {
      Object qKey = qEntry.getKey();
      Object qValue = qEntry.getValue();

      // Keys whose toString() forms coincide overwrite one another, and the later entry wins.
      jobDataMap.put( qKey.toString(), qValue == null ? null : qValue.toString() );
    }

    return jobDataMap;
  }
}
