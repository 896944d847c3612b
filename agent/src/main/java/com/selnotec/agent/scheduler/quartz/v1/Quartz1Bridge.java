/*
 * Adapts Quartz 1.x schedulers to the agent's bridge interface. It finds schedulers through
 * Quartz's process-wide SchedulerRepository and turns triggers, calendars and scheduler statistics
 * into plain maps of strings, numbers and lists. scheduleTrigger builds a trigger back from such a
 * map. addListeners attaches an AgentListener that forwards job starts and ends, keyed by the
 * trigger's fire instance ID, and misfires to the agent's IListener. Times cross the boundary as
 * epoch milliseconds via IQuartzBridge.toMillis, and trigger states cross as names taken from
 * STATES.
 */
package com.selnotec.agent.scheduler.quartz.v1;

import com.selnotec.agent.IQuartzBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.quartz.Calendar;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.calendar.BaseCalendar;

/**
 * The agent's {@link IQuartzBridge} to Quartz 1.x (compiled against 1.8.6 by quartz-v1).
 */
public class Quartz1Bridge implements IQuartzBridge
{
  /**
   * The trigger states by the Quartz 1 state constants plus one (STATE_NONE is -1).
   */
  private static final String[] STATES = { "NONE", "NORMAL", "PAUSED", "COMPLETE", "ERROR", "BLOCKED" };

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<?> getSchedulers()
  {
    // Each element returned here is later passed back as the Object scheduler argument of the
    // other methods, which cast it to Scheduler.
    return SchedulerRepository.getInstance().lookupAll();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addListeners( Object scheduler, IListener listener ) throws SchedulerException
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;
    // One instance serves as both the job and the trigger listener. Its constructor reads the
    // scheduler's name and instance ID, so a SchedulerException there stops the method before any
    // listener is added.
    AgentListener agentListener = new AgentListener( quartzScheduler, listener );
    quartzScheduler.addGlobalJobListener( agentListener );
    quartzScheduler.addGlobalTriggerListener( agentListener );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, Object>> getTriggers( Object scheduler, String jobGroup, String jobName ) throws SchedulerException
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;
    List<Map<String, Object>> triggers = new ArrayList<>();
    // The result is limited to one job only when both group and name are given; if either is null,
    // every trigger of every group is listed.
    if ( jobGroup != null && jobName != null )
    {
      for ( Trigger trigger : quartzScheduler.getTriggersOfJob( jobName, jobGroup ) )
      {
        triggers.add( toMap( quartzScheduler, trigger ) );
      }
    }
    else
    {
      for ( String group : quartzScheduler.getTriggerGroupNames() )
      {
        for ( String name : quartzScheduler.getTriggerNames( group ) )
        {
          Trigger trigger = quartzScheduler.getTrigger( name, group );
          // getTrigger yields null when no trigger has that name and group any more, for example
          // one unscheduled after its name was read; such names are skipped.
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
    Trigger trigger = ( ( Scheduler ) scheduler ).getTrigger( name, group );
    // Null means no trigger with that group and name exists.
    return trigger == null ? null : toMap( ( Scheduler ) scheduler, trigger );
  }

  /**
   * Builds the common keys for any trigger, plus type-specific keys under a type of SIMPLE, CRON
   * or OTHER. These are the keys scheduleTrigger reads back, so a map from here can be
   * resubmitted.
   */
  private static Map<String, Object> toMap( Scheduler scheduler, Trigger trigger ) throws SchedulerException
  {
    HashMap<String, Object> map = new HashMap<>();
    map.put( "group", trigger.getGroup() );
    map.put( "name", trigger.getName() );
    map.put( "jobGroup", trigger.getJobGroup() );
    map.put( "jobName", trigger.getJobName() );
    map.put( "description", trigger.getDescription() );
    map.put( "calendarName", trigger.getCalendarName() );
    map.put( "priority", trigger.getPriority() );
    map.put( "misfireInstruction", trigger.getMisfireInstruction() );
    map.put( "startTime", IQuartzBridge.toMillis( trigger.getStartTime() ) );
    map.put( "endTime", IQuartzBridge.toMillis( trigger.getEndTime() ) );
    map.put( "nextFireTime", IQuartzBridge.toMillis( trigger.getNextFireTime() ) );
    map.put( "previousFireTime", IQuartzBridge.toMillis( trigger.getPreviousFireTime() ) );
    map.put( "finalFireTime", IQuartzBridge.toMillis( trigger.getFinalFireTime() ) );
    // Quartz 1 trigger states run from STATE_NONE (-1) upward, so adding one indexes STATES:
    // PAUSED (1) maps to index 2, "PAUSED", and NONE (-1) to index 0.
    map.put( "state", STATES[scheduler.getTriggerState( trigger.getName(), trigger.getGroup() ) + 1] );
    map.put( "jobDataMap", IQuartzBridge.toStringMap( trigger.getJobDataMap() ) );
    map.put( "className", trigger.getClass().getName() );

    if ( trigger instanceof SimpleTrigger )
    {
      SimpleTrigger simpleTrigger = ( SimpleTrigger ) trigger;
      map.put( "type", "SIMPLE" );
      map.put( "repeatCount", simpleTrigger.getRepeatCount() );
      map.put( "repeatInterval", simpleTrigger.getRepeatInterval() );
      map.put( "timesTriggered", simpleTrigger.getTimesTriggered() );
    }
    else if ( trigger instanceof CronTrigger )
    {
      CronTrigger cronTrigger = ( CronTrigger ) trigger;
      map.put( "type", "CRON" );
      map.put( "cronExpression", cronTrigger.getCronExpression() );
      // The time zone goes out as its ID string, which scheduleTrigger turns back into a TimeZone.
      map.put( "timeZone", cronTrigger.getTimeZone().getID() );
    }
    else
    {
      map.put( "type", "OTHER" );
    }
    return map;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void scheduleTrigger( Object scheduler, Map<String, Object> map, boolean replace ) throws Exception
  {
    Scheduler quartzScheduler = ( Scheduler ) scheduler;
    // Only SIMPLE and CRON can be built. Any other type, including null or the OTHER that toMap
    // emits, is rejected before the scheduler is touched.
    String type = ( String ) map.get( "type" );

    Trigger trigger;
    if ( "SIMPLE".equals( type ) )
    {
      SimpleTrigger simpleTrigger = new SimpleTrigger();
      // repeatCount and repeatInterval are required here; a missing one fails with a
      // NullPointerException. Any Number is accepted, so Integer or Long both work.
      simpleTrigger.setRepeatCount( ( ( Number ) map.get( "repeatCount" ) ).intValue() );
      simpleTrigger.setRepeatInterval( ( ( Number ) map.get( "repeatInterval" ) ).longValue() );
      trigger = simpleTrigger;
    }
    else if ( "CRON".equals( type ) )
    {
      CronTrigger cronTrigger = new CronTrigger();
      cronTrigger.setCronExpression( ( String ) map.get( "cronExpression" ) );
      if ( map.get( "timeZone" ) != null )
      {
        // TimeZone.getTimeZone falls back to GMT for an ID it does not know, so a mistyped zone is
        // not reported as an error.
        cronTrigger.setTimeZone( TimeZone.getTimeZone( ( String ) map.get( "timeZone" ) ) );
      }
      trigger = cronTrigger;
    }
    else
    {
      throw new IllegalArgumentException( "Unsupported trigger type: " + type );
    }

    trigger.setGroup( ( String ) map.get( "group" ) );
    trigger.setName( ( String ) map.get( "name" ) );
    trigger.setJobGroup( ( String ) map.get( "jobGroup" ) );
    trigger.setJobName( ( String ) map.get( "jobName" ) );
    trigger.setDescription( ( String ) map.get( "description" ) );
    trigger.setCalendarName( ( String ) map.get( "calendarName" ) );
    // Priority and misfire instruction are set only when present; otherwise the trigger keeps the
    // Quartz defaults.
    if ( map.get( "priority" ) != null )
    {
      trigger.setPriority( ( ( Number ) map.get( "priority" ) ).intValue() );
    }
    if ( map.get( "misfireInstruction" ) != null )
    {
      trigger.setMisfireInstruction( ( ( Number ) map.get( "misfireInstruction" ) ).intValue() );
    }
    // A missing startTime means the trigger starts now; a missing endTime leaves it without an
    // end.
    trigger.setStartTime( map.get( "startTime" ) == null ? new Date() : new Date( ( ( Number ) map.get( "startTime" ) ).longValue() ) );
    trigger.setEndTime( map.get( "endTime" ) == null ? null : new Date( ( ( Number ) map.get( "endTime" ) ).longValue() ) );
    if ( map.get( "jobDataMap" ) != null )
    {
      trigger.setJobDataMap( new JobDataMap( ( Map<?, ?> ) map.get( "jobDataMap" ) ) );
    }

    // Without replace, the trigger is added for an already stored job. With replace, rescheduleJob
    // swaps out the trigger of the same name and group and returns null if none exists, which is
    // turned into an exception.
    if ( !replace )
    {
      quartzScheduler.scheduleJob( trigger );
    }
    else if ( quartzScheduler.rescheduleJob( trigger.getName(), trigger.getGroup(), trigger ) == null )
    {
      throw new SchedulerException( "No trigger " + trigger.getFullName() + " to replace" );
    }

    // Pausing comes after scheduling, so a map from toMap with state PAUSED round-trips as a
    // paused trigger.
    if ( "PAUSED".equals( map.get( "state" ) ) )
    {
      quartzScheduler.pauseTrigger( trigger.getName(), trigger.getGroup() );
    }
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
    Trigger trigger = quartzScheduler.getTrigger( name, group );
    // A missing trigger, or one with no next fire time left, yields an empty list.
    if ( trigger == null || trigger.getNextFireTime() == null )
    {
      return fireTimes;
    }

    // The trigger's calendar, if it names one, filters each candidate time below.
    Calendar calendar = trigger.getCalendarName() == null ? null : quartzScheduler.getCalendar( trigger.getCalendarName() );
    // getFireTimeAfter returns times strictly after its argument, so searching from from - 1 makes
    // from inclusive. For example, with from = 1000 and a fire at 1000, the search after 999
    // returns 1000.
    Date fireTime = trigger.getFireTimeAfter( new Date( from - 1 ) );
    // The loop stops when no fire time remains, past the inclusive to, once maxResults are
    // collected, or after MAX_FIRE_TIMES_EXAMINED candidates. That last bound counts excluded
    // candidates too, so a calendar excluding nearly everything still ends the loop.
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
      // Only BaseCalendar subclasses expose a time zone here; for any other calendar it is
      // reported as null.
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

    // Totals are summed over the names of each group.
    int jobCount = 0;
    for ( String group : quartzScheduler.getJobGroupNames() )
    {
      jobCount += quartzScheduler.getJobNames( group ).length;
    }
    int triggerCount = 0;
    for ( String group : quartzScheduler.getTriggerGroupNames() )
    {
      triggerCount += quartzScheduler.getTriggerNames( group ).length;
    }
    // the global listeners, then those that triggers and jobs name
    ArrayList<String> jobListeners = new ArrayList<>();
    for ( Object jobListener : quartzScheduler.getGlobalJobListeners() )
    {
      jobListeners.add( ( ( JobListener ) jobListener ).getName() );
    }
    for ( Object jobListenerName : quartzScheduler.getJobListenerNames() )
    {
      jobListeners.add( ( String ) jobListenerName );
    }
    ArrayList<String> triggerListeners = new ArrayList<>();
    for ( Object triggerListener : quartzScheduler.getGlobalTriggerListeners() )
    {
      triggerListeners.add( ( ( TriggerListener ) triggerListener ).getName() );
    }
    for ( Object triggerListenerName : quartzScheduler.getTriggerListenerNames() )
    {
      triggerListeners.add( ( String ) triggerListenerName );
    }
    ArrayList<String> schedulerListeners = new ArrayList<>();
    // Scheduler listeners are recorded by class name, unlike the job and trigger listeners, which
    // are recorded by listener name.
    for ( Object schedulerListener : quartzScheduler.getSchedulerListeners() )
    {
      schedulerListeners.add( schedulerListener.getClass().getName() );
    }

    HashMap<String, Object> schedulerInfo = new HashMap<>();
    // The start time is converted to epoch millis through toMillis, like the trigger times.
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
     * This scheduler is passed with every callback so the IListener can tell schedulers apart.
     */
    private final Scheduler scheduler;

    private final IListener listener;

    /**
     * Name and instance ID are read once at construction, so triggerMisfired builds its map
     * without calling the scheduler.
     */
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
      // Every AgentListener returns this same name, whichever scheduler it is on.
      return AgentListener.class.getName();
    }

    @Override
    public void jobToBeExecuted( JobExecutionContext context )
    {
      // The fire instance ID pairs this call with the jobWasExecuted call of the same firing.
      listener.jobToBeExecuted( scheduler, context.getTrigger().getFireInstanceId() );
    }

    /**
     * Vetoed executions are not forwarded.
     */
    @Override
    public void jobExecutionVetoed( JobExecutionContext context )
    {
    }

    @Override
    public void jobWasExecuted( JobExecutionContext context, JobExecutionException jobException )
    {
      // Called whether or not the job threw; jobException is not passed on.
      listener.jobWasExecuted( scheduler, context.getTrigger().getFireInstanceId() );
    }

    @Override
    public void triggerFired( Trigger trigger, JobExecutionContext context )
    {
    }

    @Override
    public boolean vetoJobExecution( Trigger trigger, JobExecutionContext context )
    {
      // The agent only observes and never vetoes an execution.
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
      misfire.put( "triggerGroup", trigger.getGroup() );
      misfire.put( "triggerName", trigger.getName() );
      misfire.put( "jobGroup", trigger.getJobGroup() );
      misfire.put( "jobName", trigger.getJobName() );
      misfire.put( "misfireInstruction", trigger.getMisfireInstruction() );
      // Because of the copy described above, this is the fire time that was missed.
      misfire.put( "scheduledFireTime", IQuartzBridge.toMillis( trigger.getNextFireTime() ) );
      listener.triggerMisfired( scheduler, misfire );
    }

    @Override
    public void triggerComplete( Trigger trigger, JobExecutionContext context, int triggerInstructionCode )
    {
    }
  }
}
