/*
 * Connects the agent to Quartz 2.x schedulers by turning triggers, calendars and scheduler
 * statistics into plain maps of strings, numbers and lists, and by building triggers and jobs back
 * from maps of the same shape. Each method receives the scheduler as an Object and casts it to
 * Scheduler, so callers must pass instances such as those returned by getSchedulers. The keys
 * written by toMap are the ones scheduleTrigger reads back, apart from read-only entries such as
 * fire times, timesTriggered and className. addListeners attaches one AgentListener that forwards
 * job start and end, keyed by fire instance id, and trigger misfires to the agent's IListener.
 */
package com.selnotec.agent.scheduler.quartz.v2;

import com.selnotec.agent.IQuartzBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.quartz.Calendar;
import org.quartz.CalendarIntervalTrigger;
import org.quartz.CronTrigger;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.TriggerListener;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.calendar.BaseCalendar;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.CalendarIntervalTriggerImpl;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * The agent's {@link IQuartzBridge} to Quartz 2.x (compiled against 2.1.7).
 */
public class Quartz2Bridge implements IQuartzBridge
{
  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<?> getSchedulers()
  {
    // SchedulerRepository is a singleton of the loaded Quartz classes, so a scheduler bound to a
    // copy of Quartz in another class loader does not appear here.
    return SchedulerRepository.getInstance().lookupAll();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addListeners( Object scheduler, IListener listener ) throws SchedulerException
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;
    // The same object is registered in both roles, and its fixed name comes from
    // AgentListener.getName, so calling this twice on one scheduler registers a second listener
    // under the same name.
    AgentListener agentListener = new AgentListener( quartzScheduler, listener );
    quartzScheduler.getListenerManager().addJobListener( agentListener );
    // No matcher is passed, so Quartz sends this listener events for all jobs and triggers of the
    // scheduler.
    quartzScheduler.getListenerManager().addTriggerListener( agentListener );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, Object>> getTriggers( Object scheduler, String jobGroup, String jobName ) throws SchedulerException
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;
    List<Map<String, Object>> triggers = new ArrayList<>();
    // Both job group and job name are needed to narrow the result; if either is null, the triggers
    // of every group are listed instead.
    if ( jobGroup != null && jobName != null )
    {
      for ( Trigger trigger : quartzScheduler.getTriggersOfJob( new JobKey( jobName, jobGroup ) ) )
      {
        triggers.add( toMap( quartzScheduler, trigger ) );
      }
    }
    else
    {
      for ( String group : quartzScheduler.getTriggerGroupNames() )
      {
        for ( TriggerKey key : quartzScheduler.getTriggerKeys( GroupMatcher.triggerGroupEquals( group ) ) )
        {
          // A trigger can be removed between listing its key and fetching it, so a null result is
          // skipped rather than converted.
          Trigger trigger = quartzScheduler.getTrigger( key );
          if ( trigger != null )
          {
            triggers.add( toMap( quartzScheduler, trigger ) );
          }
        }
      }
    }
    return triggers;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> getTrigger( Object scheduler, String group, String name ) throws SchedulerException
  {
    Trigger trigger = ( ( Scheduler ) scheduler ).getTrigger( new TriggerKey( name, group ) );
    return trigger == null ? null : toMap( ( Scheduler ) scheduler, trigger );
  }

  /**
   * Builds the trigger map in two steps: first the fields common to every trigger, then a "type"
   * entry with the fields of the matching subtype.
   */
  private static Map<String, Object> toMap( Scheduler scheduler, Trigger trigger ) throws SchedulerException
  {
    HashMap<String, Object> map = new HashMap<>();
    map.put( "group", trigger.getKey().getGroup() );
    map.put( "name", trigger.getKey().getName() );
    map.put( "jobGroup", trigger.getJobKey().getGroup() );
    map.put( "jobName", trigger.getJobKey().getName() );
    map.put( "description", trigger.getDescription() );
    map.put( "calendarName", trigger.getCalendarName() );
    map.put( "priority", trigger.getPriority() );
    map.put( "misfireInstruction", trigger.getMisfireInstruction() );
    map.put( "startTime", IQuartzBridge.toMillis( trigger.getStartTime() ) );
    map.put( "endTime", IQuartzBridge.toMillis( trigger.getEndTime() ) );
    map.put( "nextFireTime", IQuartzBridge.toMillis( trigger.getNextFireTime() ) );
    map.put( "previousFireTime", IQuartzBridge.toMillis( trigger.getPreviousFireTime() ) );
    map.put( "finalFireTime", IQuartzBridge.toMillis( trigger.getFinalFireTime() ) );
    // Costs one more store lookup per trigger; the state name, such as "PAUSED", is what
    // scheduleTrigger later checks to pause a rebuilt trigger.
    map.put( "state", scheduler.getTriggerState( trigger.getKey() ).name() );
    map.put( "jobDataMap", IQuartzBridge.toStringMap( trigger.getJobDataMap() ) );
    // Records the concrete class, which is the only hint to what a trigger of type OTHER is.
    map.put( "className", trigger.getClass().getName() );

    if ( trigger instanceof SimpleTrigger )
    {
      SimpleTrigger simpleTrigger = ( SimpleTrigger ) trigger;
      map.put( "type", "SIMPLE" );
      // A repeat count of -1 means repeat indefinitely in Quartz, and the repeat interval is in
      // milliseconds.
      map.put( "repeatCount", simpleTrigger.getRepeatCount() );
      map.put( "repeatInterval", simpleTrigger.getRepeatInterval() );
      map.put( "timesTriggered", simpleTrigger.getTimesTriggered() );
    }
    else if ( trigger instanceof CronTrigger )
    {
      CronTrigger cronTrigger = ( CronTrigger ) trigger;
      map.put( "type", "CRON" );
      map.put( "cronExpression", cronTrigger.getCronExpression() );
      map.put( "timeZone", cronTrigger.getTimeZone().getID() );
    }
    else if ( trigger instanceof CalendarIntervalTrigger )
    {
      CalendarIntervalTrigger calendarIntervalTrigger = ( CalendarIntervalTrigger ) trigger;
      map.put( "type", "CALENDAR_INTERVAL" );
      map.put( "repeatInterval", calendarIntervalTrigger.getRepeatInterval() );
      // Stored as the enum constant name, such as "DAY", because scheduleTrigger reads it back
      // with IntervalUnit.valueOf.
      map.put( "repeatIntervalUnit", calendarIntervalTrigger.getRepeatIntervalUnit().name() );
      map.put( "timesTriggered", calendarIntervalTrigger.getTimesTriggered() );
    }
    else
    {
      // scheduleTrigger rejects OTHER, so triggers of other types can be read but never rebuilt
      // from their map.
      map.put( "type", "OTHER" );
    }
    return map;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings( "unchecked" )
  public void scheduleTrigger( Object scheduler, Map<String, Object> map, boolean replace ) throws Exception
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;
    // A missing or unknown type ends in IllegalArgumentException before anything is stored.
    String type = ( String ) map.get( "type" );

    AbstractTrigger<?> trigger;
    if ( "SIMPLE".equals( type ) )
    {
      SimpleTriggerImpl simpleTrigger = new SimpleTriggerImpl();
      // repeatCount and repeatInterval are required here, and a missing one throws
      // NullPointerException on unboxing; any Number is accepted, so an Integer 60000 becomes the
      // long interval 60000.
      simpleTrigger.setRepeatCount( ( ( Number ) map.get( "repeatCount" ) ).intValue() );
      simpleTrigger.setRepeatInterval( ( ( Number ) map.get( "repeatInterval" ) ).longValue() );
      trigger = simpleTrigger;
    }
    else if ( "CRON".equals( type ) )
    {
      CronTriggerImpl cronTrigger = new CronTriggerImpl();
      // An invalid expression makes setCronExpression throw ParseException, which leaves this
      // method as the declared Exception.
      cronTrigger.setCronExpression( ( String ) map.get( "cronExpression" ) );
      if ( map.get( "timeZone" ) != null )
      {
        // TimeZone.getTimeZone returns GMT for an ID it does not know, so a misspelt zone is not
        // reported as an error.
        cronTrigger.setTimeZone( TimeZone.getTimeZone( ( String ) map.get( "timeZone" ) ) );
      }
      trigger = cronTrigger;
    }
    else if ( "CALENDAR_INTERVAL".equals( type ) )
    {
      CalendarIntervalTriggerImpl calendarIntervalTrigger = new CalendarIntervalTriggerImpl();
      calendarIntervalTrigger.setRepeatInterval( ( ( Number ) map.get( "repeatInterval" ) ).intValue() );
      // An unknown unit name throws IllegalArgumentException, and a missing one throws
      // NullPointerException.
      calendarIntervalTrigger.setRepeatIntervalUnit( IntervalUnit.valueOf( ( String ) map.get( "repeatIntervalUnit" ) ) );
      trigger = calendarIntervalTrigger;
    }
    else
    {
      throw new IllegalArgumentException( "Unsupported trigger type: " + type );
    }

    // Quartz keys put a null group into the DEFAULT group and reject a null name with
    // IllegalArgumentException.
    trigger.setKey( new TriggerKey( ( String ) map.get( "name" ), ( String ) map.get( "group" ) ) );
    trigger.setJobKey( new JobKey( ( String ) map.get( "jobName" ), ( String ) map.get( "jobGroup" ) ) );
    trigger.setDescription( ( String ) map.get( "description" ) );
    trigger.setCalendarName( ( String ) map.get( "calendarName" ) );
    // Priority and misfire instruction are optional; when they are absent, the trigger keeps the
    // defaults set by its constructor.
    if ( map.get( "priority" ) != null )
    {
      trigger.setPriority( ( ( Number ) map.get( "priority" ) ).intValue() );
    }
    if ( map.get( "misfireInstruction" ) != null )
    {
      trigger.setMisfireInstruction( ( ( Number ) map.get( "misfireInstruction" ) ).intValue() );
    }
    // A missing start time schedules the trigger from the current moment, and a missing end time
    // leaves it without an end.
    trigger.setStartTime( map.get( "startTime" ) == null ? new Date() : new Date( ( ( Number ) map.get( "startTime" ) ).longValue() ) );
    trigger.setEndTime( map.get( "endTime" ) == null ? null : new Date( ( ( Number ) map.get( "endTime" ) ).longValue() ) );
    if ( map.get( "jobDataMap" ) != null )
    {
      // Values are expected as strings, the form toMap produces through IQuartzBridge.toStringMap.
      trigger.setJobDataMap( new JobDataMap( ( Map<String, String> ) map.get( "jobDataMap" ) ) );
    }

    // Without replace, the trigger key must be new and its job must already exist, or scheduleJob
    // throws; with replace, a null from rescheduleJob means no trigger had that key.
    if ( !replace )
    {
      quartzScheduler.scheduleJob( trigger );
    }
    else if ( quartzScheduler.rescheduleJob( trigger.getKey(), trigger ) == null )
    {
      throw new SchedulerException( "No trigger " + trigger.getKey() + " to replace" );
    }

    // The pause is applied after the trigger has been stored in the normal state; only "PAUSED" is
    // honoured, and any other state in the map is ignored.
    if ( "PAUSED".equals( map.get( "state" ) ) )
    {
      quartzScheduler.pauseTrigger( trigger.getKey() );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings( "unchecked" )
  public void replaceJob( Object scheduler, Map<String, Object> map ) throws Exception
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;
    // The class is loaded without running its static initializers, through the scheduler's class
    // loader, so the job class must be visible there or ClassNotFoundException is thrown.
    Class<? extends Job> jobClass = ( Class<? extends Job> ) Class.forName( ( String ) map.get( "jobClass" ), false,
                                                                            quartzScheduler.getClass().getClassLoader() );
    // Durability and recovery are true only for a Boolean TRUE; a missing entry, or the string
    // "true", gives false.
    JobDetail jobDetail = JobBuilder.newJob( jobClass )
        .withIdentity( ( String ) map.get( "name" ), ( String ) map.get( "group" ) )
        .withDescription( ( String ) map.get( "description" ) )
        .storeDurably( Boolean.TRUE.equals( map.get( "durability" ) ) )
        .requestRecovery( Boolean.TRUE.equals( map.get( "shouldRecover" ) ) )
        .usingJobData( new JobDataMap( ( Map<String, String> ) map.get( "jobDataMap" ) ) )
        .build();

    // scheduleJobs replaces a job that is not durable, where addJob refuses it; given no triggers, it
    // keeps the job's current ones as they are (state and next fire times), where storing them again
    // would compute their first fire times anew
    Map<JobDetail, List<Trigger>> jobAndTriggers = new HashMap<>();
    jobAndTriggers.put( jobDetail, new ArrayList<>() );
    // The true flag lets an existing job with the same key be overwritten.
    quartzScheduler.scheduleJobs( jobAndTriggers, true );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Long> getFireTimes( Object scheduler, String group, String name, long from, Long to, int maxResults )
    throws SchedulerException
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;
    List<Long> fireTimes = new ArrayList<>();
    Trigger trigger = quartzScheduler.getTrigger( new TriggerKey( name, group ) );
    // A trigger with no next fire time will not fire again, so the result is empty, as it is for
    // an unknown trigger.
    if ( trigger == null || trigger.getNextFireTime() == null )
    {
      return fireTimes;
    }

    // Trigger.getFireTimeAfter does not consult the trigger's calendar, so the calendar is fetched
    // here to filter out excluded times in the loop below.
    Calendar calendar = trigger.getCalendarName() == null ? null : quartzScheduler.getCalendar( trigger.getCalendarName() );
    // getFireTimeAfter returns times strictly after its argument; starting at from - 1 makes from
    // inclusive, so with from = 1000 a fire time of exactly 1000 is returned.
    Date fireTime = trigger.getFireTimeAfter( new Date( from - 1 ) );
    // The loop stops at the first of: no further fire time, a time past the inclusive to,
    // maxResults collected, or MAX_FIRE_TIMES_EXAMINED candidates seen. Excluded times count
    // toward that limit, so with maxResults 3 and a calendar excluding every other time, six
    // candidates are examined.
    for ( int examined = 0; fireTime != null && ( to == null || fireTime.getTime() <= to ) && fireTimes.size() < maxResults
                            && examined < MAX_FIRE_TIMES_EXAMINED; examined++ )
    {
      if ( calendar == null || calendar.isTimeIncluded( fireTime.getTime() ) )
      {
        fireTimes.add( fireTime.getTime() );
      }
      fireTime = trigger.getFireTimeAfter( fireTime );
    }
    return fireTimes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, Object>> getCalendars( Object scheduler ) throws SchedulerException
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;
    List<Map<String, Object>> calendars = new ArrayList<>();
    for ( String name : quartzScheduler.getCalendarNames() )
    {
      Calendar calendar = quartzScheduler.getCalendar( name );
      // Only BaseCalendar subclasses expose a time zone, so other calendars report null.
      TimeZone timeZone = calendar instanceof BaseCalendar ? ( ( BaseCalendar ) calendar ).getTimeZone() : null;

      HashMap<String, Object> map = new HashMap<>();
      map.put( "name", name );
      map.put( "type", calendar.getClass().getSimpleName() );
      map.put( "description", calendar.getDescription() );
      map.put( "timeZone", timeZone == null ? null : timeZone.getID() );
      calendars.add( map );
    }
    return calendars;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> getSchedulerInfo( Object scheduler ) throws SchedulerException
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;

    // Counts are summed group by group from separate calls, so they are a snapshot that can lag
    // behind concurrent changes.
    int jobCount = 0;
    for ( String group : quartzScheduler.getJobGroupNames() )
    {
      jobCount += quartzScheduler.getJobKeys( GroupMatcher.jobGroupEquals( group ) ).size();
    }
    int triggerCount = 0;
    for ( String group : quartzScheduler.getTriggerGroupNames() )
    {
      triggerCount += quartzScheduler.getTriggerKeys( GroupMatcher.triggerGroupEquals( group ) ).size();
    }
    ArrayList<String> jobListeners = new ArrayList<>();
    for ( JobListener jobListener : quartzScheduler.getListenerManager().getJobListeners() )
    {
      jobListeners.add( jobListener.getName() );
    }
    ArrayList<String> triggerListeners = new ArrayList<>();
    for ( TriggerListener triggerListener : quartzScheduler.getListenerManager().getTriggerListeners() )
    {
      triggerListeners.add( triggerListener.getName() );
    }
    ArrayList<String> schedulerListeners = new ArrayList<>();
    for ( SchedulerListener schedulerListener : quartzScheduler.getListenerManager().getSchedulerListeners() )
    {
      // Quartz 2 scheduler listeners have no name, so their class name is listed in its place.
      schedulerListeners.add( schedulerListener.getClass().getName() );
    }

    HashMap<String, Object> schedulerInfo = new HashMap<>();
    // getRunningSince returns null for a scheduler that has not been started.
    schedulerInfo.put( "runningSince", IQuartzBridge.toMillis( quartzScheduler.getMetaData().getRunningSince() ) );
    schedulerInfo.put( "jobCount", jobCount );
    schedulerInfo.put( "triggerCount", triggerCount );
    schedulerInfo.put( "jobListeners", jobListeners );
    schedulerInfo.put( "triggerListeners", triggerListeners );
    schedulerInfo.put( "schedulerListeners", schedulerListeners );
    return schedulerInfo;
  }

  /**
   * The agent's job listener (the threads of executing jobs) and trigger listener (misfires) on one
   * scheduler.
   */
  private static class AgentListener implements JobListener, TriggerListener
  {
    /**
     * Name and instance id are read once at construction, so each misfire report reuses them
     * without calling the scheduler again.
     */
    private final Scheduler scheduler;

    private final IListener listener;

    private final String schedName;

    private final String schedInstanceId;

    AgentListener( Scheduler scheduler, IListener listener ) throws SchedulerException
    {
      this.scheduler = scheduler;
      this.listener = listener;
      schedName = scheduler.getSchedulerName();
      schedInstanceId = scheduler.getSchedulerInstanceId();
    }

    @Override
    public String getName()
    {
      // One name serves for both listener roles, because Quartz keys job listeners and trigger
      // listeners by name in separate lists.
      return AgentListener.class.getName();
    }

    @Override
    public void jobToBeExecuted( JobExecutionContext context )
    {
      // The fire instance id identifies this single firing and is the value jobWasExecuted passes
      // on, so the agent can pair start and end.
      listener.jobToBeExecuted( scheduler, context.getFireInstanceId() );
    }

    @Override
    public void jobExecutionVetoed( JobExecutionContext context )
    {
    }

    @Override
    public void jobWasExecuted( JobExecutionContext context, JobExecutionException jobException )
    {
      // Called whether or not the job threw; the exception itself is not forwarded.
      listener.jobWasExecuted( scheduler, context.getFireInstanceId() );
    }

    @Override
    public void triggerFired( Trigger trigger, JobExecutionContext context )
    {
    }

    @Override
    public boolean vetoJobExecution( Trigger trigger, JobExecutionContext context )
    {
      // Always false, so this listener never prevents a job from running.
      return false;
    }

    @Override
    public void triggerMisfired( Trigger trigger )
    {
      // Quartz hands over a copy taken before the misfire instruction is applied: its next fire
      // time is the missed one.
      HashMap<String, Object> misfire = new HashMap<>();
      misfire.put( "schedName", schedName );
      misfire.put( "schedInstanceId", schedInstanceId );
      misfire.put( "triggerGroup", trigger.getKey().getGroup() );
      misfire.put( "triggerName", trigger.getKey().getName() );
      misfire.put( "jobGroup", trigger.getJobKey().getGroup() );
      misfire.put( "jobName", trigger.getJobKey().getName() );
      misfire.put( "misfireInstruction", trigger.getMisfireInstruction() );
      misfire.put( "scheduledFireTime", IQuartzBridge.toMillis( trigger.getNextFireTime() ) );
      listener.triggerMisfired( scheduler, misfire );
    }

    @Override
    public void triggerComplete( Trigger trigger, JobExecutionContext context,
                                 Trigger.CompletedExecutionInstruction triggerInstructionCode )
    {
    }
  }
}
