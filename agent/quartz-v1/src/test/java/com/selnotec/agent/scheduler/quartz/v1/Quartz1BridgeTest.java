/*
 * Drives a real Quartz 1 scheduler (in-memory store, JMX export on) through the agent MBean's
 * operations, invoked by object name on the platform MBean server. A misfire listener is
 * registered first. Then a scheduler is built with a holiday calendar and two triggers on one
 * blocking job, and its triggers are read before it starts. After start, a late trigger is added
 * and the cron trigger rescheduled. The test then checks the misfire notification, the planned
 * executions, the job classes, the running job's thread and the calendars. BlockingJob's static
 * latches link the job thread and the test: the @After releases them before shutdown.
 */
package com.selnotec.agent.scheduler.quartz.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selnotec.agent.Agent;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.calendar.HolidayCalendar;

/**
 * The agent MBean's Quartz operations and misfire notifications on Quartz 1, called as the web
 * application calls them.
 */
public class Quartz1BridgeTest
{
  /**
   * Type name used in the JMX signatures for String parameters.
   */
  private static final String STRING = String.class.getName();

  private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

  private Scheduler scheduler;

  @After
  public void shutdown() throws Exception
  {
    // Must come before shutdown(true), which waits for running jobs to complete; a job still
    // parked on the latch would keep it waiting.
    BlockingJob.release.countDown();
    scheduler.shutdown( true );
  }

  @Test
  @SuppressWarnings( "unchecked" )
  public void servesTheQuartzOperationsAndReportsMisfires() throws Exception
  {
    // Creates and registers the agent MBean on first call, so the listener below finds its object
    // name registered.
    Agent.getInstance();
    final LinkedBlockingQueue<Map<String, Object>> misfires = new LinkedBlockingQueue<>();
    mbeanServer.addNotificationListener( new ObjectName( Agent.OBJECT_NAME ), new NotificationListener()
    {
      @Override
      public void handleNotification( Notification notification, Object handback )
      {
        // Job execution notifications from the same MBean are skipped; only misfires are queued.
        if ( Agent.NOTIFICATION_TYPE_TRIGGER_MISFIRE.equals( notification.getType() ) )
        {
          misfires.add( ( Map<String, Object> ) notification.getUserData() );
        }
      }
    }, null, null );

    Properties props = new Properties();
    props.setProperty( "org.quartz.scheduler.instanceName", "AgentTestScheduler1" );
    props.setProperty( "org.quartz.scheduler.jmx.export", "true" );
    props.setProperty( "org.quartz.scheduler.skipUpdateCheck", "true" );
    props.setProperty( "org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool" );
    // The blocking job holds one worker thread for the whole test, so others are needed for the
    // remaining firings.
    props.setProperty( "org.quartz.threadPool.threadCount", "3" );
    props.setProperty( "org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore" );
    // A fire time more than 1000 ms past counts as misfired; the late trigger below starts 5000 ms
    // ago, well beyond that.
    props.setProperty( "org.quartz.jobStore.misfireThreshold", "1000" );
    scheduler = new StdSchedulerFactory( props ).getScheduler();

    // Sets today at 06:30:00.000 local time, then moves it one day on, e.g. the 10th at 06:30
    // becomes the 11th at 06:30.
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.set( Calendar.HOUR_OF_DAY, 6 );
    tomorrow.set( Calendar.MINUTE, 30 );
    tomorrow.set( Calendar.SECOND, 0 );
    tomorrow.set( Calendar.MILLISECOND, 0 );
    tomorrow.add( Calendar.DAY_OF_MONTH, 1 );
    HolidayCalendar holidays = new HolidayCalendar();
    // HolidayCalendar excludes the whole day of the date, so every fire time on tomorrow's date is
    // skipped.
    holidays.addExcludedDate( tomorrow.getTime() );
    scheduler.addCalendar( "holidays", holidays, false, false );
    // Starts now with repeat count 2 and a one-hour interval, so it fires as soon as the scheduler
    // starts and the job blocks.
    scheduler.scheduleJob( new JobDetail( "blocking", "test", BlockingJob.class ), new SimpleTrigger( "simple", "test", 2, 3600000L ) );
    // Targets the job stored just above, firing daily at noon; the calendar set next removes
    // tomorrow's noon.
    CronTrigger cronTrigger = new CronTrigger( "cron", "test", "blocking", "test", "0 0 12 * * ?" );
    cronTrigger.setCalendarName( "holidays" );
    scheduler.scheduleJob( cronTrigger );
    // The pattern matches the exported scheduler MBean by type and instance name, whatever other
    // keys Quartz adds; its string form is the key for every agent call.
    String schedulerObjectName = mbeanServer.queryNames( new ObjectName( "quartz:type=QuartzScheduler,name=AgentTestScheduler1,*" ), null )
        .iterator().next().toString();

    // the agent learns of the scheduler, and adds its listeners, before it starts
    List<Map<String, Object>> triggers = ( List<Map<String, Object>> ) invoke( "getTriggers", new Object[] { schedulerObjectName, "test", "blocking" },
                                                                               STRING, STRING, STRING );
    // The job's two triggers come back ordered by group and name, so "cron" is index 0 and
    // "simple" index 1.
    assertEquals( 2, triggers.size() );
    Map<String, Object> cron = triggers.get( 0 );
    assertEquals( "CRON", cron.get( "type" ) );
    assertEquals( "0 0 12 * * ?", cron.get( "cronExpression" ) );
    assertEquals( "holidays", cron.get( "calendarName" ) );
    assertEquals( "NORMAL", cron.get( "state" ) );
    Map<String, Object> simple = triggers.get( 1 );
    assertEquals( "SIMPLE", simple.get( "type" ) );
    // repeatCount arrives as an Integer and repeatInterval as a Long, so the expected literals
    // carry those types.
    assertEquals( 2, simple.get( "repeatCount" ) );
    assertEquals( 3600000L, simple.get( "repeatInterval" ) );
    scheduler.start();

    // Start 5000 ms in the past with repeat count 0: its only fire time is already past the
    // misfire threshold.
    HashMap<String, Object> late = new HashMap<>();
    late.put( "type", "SIMPLE" );
    late.put( "group", "test" );
    late.put( "name", "late" );
    late.put( "jobGroup", "test" );
    late.put( "jobName", "blocking" );
    late.put( "startTime", System.currentTimeMillis() - 5000 );
    late.put( "repeatCount", 0 );
    late.put( "repeatInterval", 0L );
    invoke( "scheduleTrigger", new Object[] { schedulerObjectName, late, false }, STRING, Map.class.getName(), "boolean" );
    // Reuses the map read above, changing only the expression; replace true reschedules the
    // existing "cron" trigger, and the next lines read it back.
    cron.put( "cronExpression", "0 30 6 * * ?" );
    invoke( "scheduleTrigger", new Object[] { schedulerObjectName, cron, true }, STRING, Map.class.getName(), "boolean" );
    assertEquals( "0 30 6 * * ?", ( ( Map<String, Object> ) invoke( "getTrigger", new Object[] { schedulerObjectName, "test", "cron" },
                                                                      STRING, STRING, STRING ) ).get( "cronExpression" ) );

    // the late trigger's start is a missed fire time
    Map<String, Object> misfire = misfires.poll( 10, TimeUnit.SECONDS );
    assertNotNull( misfire );
    assertEquals( "late", misfire.get( "triggerName" ) );
    // The reported scheduled fire time is exactly the startTime passed in.
    assertEquals( late.get( "startTime" ), misfire.get( "scheduledFireTime" ) );
    // Compared as ObjectName so a different key order in the string does not fail the test.
    assertEquals( new ObjectName( schedulerObjectName ), new ObjectName( ( String ) misfire.get( "schedObjectName" ) ) );

    long now = System.currentTimeMillis();
    // Window of three days from now, at most 10 fire times for each trigger.
    List<Map<String, Object>> executions = ( List<Map<String, Object>> ) invoke(
        "getPlannedJobExecutions", new Object[] { schedulerObjectName, "test", now, now + TimeUnit.DAYS.toMillis( 3 ), 10 },
        STRING, STRING, Long.class.getName(), Long.class.getName(), "int" );
    List<Long> cronFireTimes = new ArrayList<>();
    long previousFireTime = now;
    for ( Map<String, Object> execution : executions )
    {
      // Executions must come sorted by fire time, none before now.
      assertTrue( ( Long ) execution.get( "fireTime" ) >= previousFireTime );
      previousFireTime = ( Long ) execution.get( "fireTime" );
      if ( "cron".equals( execution.get( "triggerName" ) ) )
      {
        cronFireTimes.add( previousFireTime );
      }
    }
    // Tomorrow 06:30 is on the excluded holiday, while the day after at 06:30 falls inside the
    // three-day window and must be present.
    assertFalse( cronFireTimes.contains( tomorrow.getTimeInMillis() ) );
    tomorrow.add( Calendar.DAY_OF_MONTH, 1 );
    assertTrue( cronFireTimes.contains( tomorrow.getTimeInMillis() ) );

    boolean found = false;
    for ( Map<String, Object> jobClass : ( List<Map<String, Object>> ) invoke( "getAvailableJobClasses", new Object[] { schedulerObjectName }, STRING ) )
    {
      // OR-ing makes the check independent of list order.
      found |= BlockingJob.class.getName().equals( jobClass.get( "className" ) );
    }
    assertTrue( found );

    // Waits until a firing has entered BlockingJob.execute and is parked there.
    assertTrue( BlockingJob.started.await( 10, TimeUnit.SECONDS ) );
    // Every trigger here targets the blocking job, so the first executing context is one of its
    // runs.
    String fireInstanceId = ( ( JobExecutionContext ) scheduler.getCurrentlyExecutingJobs().get( 0 ) ).getTrigger().getFireInstanceId();
    Map<String, Object> threadInfo = ( Map<String, Object> ) invoke( "getJobThreadInfo", new Object[] { schedulerObjectName, fireInstanceId },
                                                                     STRING, STRING );
    // The thread is parked in release.await, so its stack shows the execute frame.
    assertTrue( threadInfo.get( "stackTrace" ).toString().contains( "BlockingJob.execute" ) );

    List<Map<String, Object>> calendars = ( List<Map<String, Object>> ) invoke( "getCalendars", new Object[] { schedulerObjectName }, STRING );
    // Only the "holidays" calendar was added.
    assertEquals( 1, calendars.size() );
    assertEquals( "holidays", calendars.get( 0 ).get( "name" ) );
    assertEquals( "HolidayCalendar", calendars.get( 0 ).get( "type" ) );
  }

  /**
   * The signature holds the parameter type names the MBean server uses to pick the operation.
   */
  private Object invoke( String operation, Object[] params, String... signature ) throws Exception
  {
    return mbeanServer.invoke( new ObjectName( Agent.OBJECT_NAME ), operation, params, signature );
  }

  /**
   * Runs until the test ends.
   */
  public static class BlockingJob implements Job
  {
    /**
     * Counted down by each run of the job; the first run opens it.
     */
    static final CountDownLatch started = new CountDownLatch( 1 );

    static final CountDownLatch release = new CountDownLatch( 1 );

    @Override
    public void execute( JobExecutionContext context )
    {
      started.countDown();
      try
      {
        release.await();
      }
      catch ( InterruptedException e )
      {
        // Restores the interrupt flag so the worker thread can see it.
        Thread.currentThread().interrupt();
      }
    }
  }
}
