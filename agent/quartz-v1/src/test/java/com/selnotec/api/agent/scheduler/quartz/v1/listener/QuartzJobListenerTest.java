/*
 * Runs a one-thread Quartz 1 scheduler that has QuartzJobListener set through its properties and a
 * trigger listener that vetoes one job. Three one-shot jobs fire at once: one succeeds, one fails,
 * one is vetoed. The agent MBean's notifications are collected and keyed by job name. The test
 * checks each status, the job data merged from job and trigger, the result, the user data, the
 * exception text and the log4j lines captured for the execution. It then checks that the reported
 * scheduler object name is registered in the MBean server and with the agent.
 */
package com.selnotec.api.agent.scheduler.quartz.v1.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnotec.agent.Agent;
import com.selnotec.api.agent.log.log4j.ClassicLog4jInterceptionAppender;
import com.selnotec.domain.model.scheduler.quartz.JobExecutionContextParam;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.After;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The Quartz 1 listener reports executions through the agent MBean's notifications, with the lines
 * the job logged through the log4j interception appender.
 */
public class QuartzJobListenerTest
{
  private Scheduler scheduler;

  @After
  public void shutdown() throws Exception
  {
    scheduler.shutdown( true );
  }

  @Test
  public void reportsSucceedingFailingAndVetoedExecutions() throws Exception
  {
    ClassicLog4jInterceptionAppender appender = new ClassicLog4jInterceptionAppender();
    // Message-only layout, so the captured message is the logged text followed by a line
    // separator.
    appender.setLayout( new PatternLayout( "%m%n" ) );
    // On the root logger, so the jobs' own loggers reach the interception appender.
    Logger.getRootLogger().addAppender( appender );

    MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    ObjectName agentName = new ObjectName( Agent.OBJECT_NAME );
    final LinkedBlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
    mbeanServer.addNotificationListener( agentName, new NotificationListener()
    {
      @Override
      @SuppressWarnings( "unchecked" )
      public void handleNotification( Notification notification, Object handback )
      {
        // Every notification is queued unfiltered; the test expects three.
        events.add( ( Map<String, Object> ) notification.getUserData() );
      }
    }, null, null );

    Properties props = new Properties();
    props.setProperty( "org.quartz.scheduler.instanceName", "TestScheduler1" );
    props.setProperty( "org.quartz.scheduler.jmx.export", "true" );
    props.setProperty( "org.quartz.scheduler.skipUpdateCheck", "true" );
    props.setProperty( "org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool" );
    // One worker thread: the three executions run one after another.
    props.setProperty( "org.quartz.threadPool.threadCount", "1" );
    props.setProperty( "org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore" );
    // StdSchedulerFactory creates the listener from this class name and adds it under the name
    // "SelnoTec".
    props.setProperty( "org.quartz.jobListener.SelnoTec.class", QuartzJobListener.class.getName() );
    scheduler = new StdSchedulerFactory( props ).getScheduler();
    // Global, so it is consulted for every trigger, including the vetoed job's.
    scheduler.addGlobalTriggerListener( new VetoingTriggerListener() );

    JobDetail succeedingJob = new JobDetail( "succeeding", "test", SucceedingJob.class );
    succeedingJob.getJobDataMap().put( "fromJob", "a" );
    // A null value: the reported job data map must still contain the key.
    succeedingJob.getJobDataMap().put( "empty", null );
    // Starts now with no repeat, so it fires once right after start.
    SimpleTrigger succeedingTrigger = new SimpleTrigger( "succeeding", "test", new Date() );
    succeedingTrigger.getJobDataMap().put( "fromTrigger", "b" );
    scheduler.scheduleJob( succeedingJob, succeedingTrigger );
    scheduler.scheduleJob( new JobDetail( "failing", "test", FailingJob.class ), new SimpleTrigger( "failing", "test", new Date() ) );
    // Uses the succeeding job class but never runs it, because of the veto.
    scheduler.scheduleJob( new JobDetail( "vetoed", "test", SucceedingJob.class ), new SimpleTrigger( "vetoed", "test", new Date() ) );
    scheduler.start();

    Map<String, Map<String, Object>> byJob = new HashMap<>();
    // The three notifications may arrive in any order, each awaited up to 20 s, hence keyed by
    // jobName.
    for ( int i = 0; i < 3; i++ )
    {
      Map<String, Object> event = events.poll( 20, TimeUnit.SECONDS );
      assertNotNull( "notification " + i, event );
      byJob.put( ( String ) event.get( "jobName" ), event );
    }

    Map<String, Object> succeeded = byJob.get( "succeeding" );
    assertEquals( "SUCCESS", succeeded.get( "execStatus" ) );
    // The job id is the group and name joined by a dot.
    assertEquals( "test.succeeding", succeeded.get( "jobId" ) );
    assertEquals( "a", ( ( Map<?, ?> ) succeeded.get( "jobDataMap" ) ).get( "fromJob" ) );
    // Job and trigger data are merged into one reported map.
    assertEquals( "b", ( ( Map<?, ?> ) succeeded.get( "jobDataMap" ) ).get( "fromTrigger" ) );
    assertTrue( ( ( Map<?, ?> ) succeeded.get( "jobDataMap" ) ).containsKey( "empty" ) );
    assertEquals( "the result", succeeded.get( "result" ) );
    assertEquals( "the user data", succeeded.get( "userData" ) );
    assertNull( succeeded.get( "exception" ) );
    assertLogged( succeeded, "INFO", "succeeding job runs" );

    Map<String, Object> failed = byJob.get( "failing" );
    assertEquals( "ERROR", failed.get( "execStatus" ) );
    assertTrue( ( ( String ) failed.get( "exception" ) ).contains( "the failure" ) );
    assertLogged( failed, "WARN", "failing job fails" );

    Map<String, Object> vetoed = byJob.get( "vetoed" );
    assertEquals( "VETO", vetoed.get( "execStatus" ) );
    // A vetoed execution never runs, so start and finish coincide and nothing was logged.
    assertEquals( vetoed.get( "startedAt" ), vetoed.get( "finishedAt" ) );
    assertTrue( ( ( List<?> ) vetoed.get( "loggingEvents" ) ).isEmpty() );

    String schedObjectName = ( String ) succeeded.get( "schedObjectName" );
    assertTrue( mbeanServer.isRegistered( new ObjectName( schedObjectName ) ) );
    // The agent keeps the scheduler under type QUARTZ and its object name.
    assertNotNull( mbeanServer.invoke( agentName, "getRegisteredSchedulerInfo", new Object[] { "QUARTZ", schedObjectName },
                                       new String[] { String.class.getName(), String.class.getName() } ) );
  }

  /**
   * Passes on the first event with equal priority whose message contains the text, also checking
   * the timestamp is a Long; otherwise fails listing all events.
   */
  private static void assertLogged( Map<String, Object> event, String priority, String message )
  {
    for ( Object loggingEvent : ( List<?> ) event.get( "loggingEvents" ) )
    {
      Map<?, ?> loggingEventMap = ( Map<?, ?> ) loggingEvent;
      if ( priority.equals( loggingEventMap.get( "priority" ) ) && ( ( String ) loggingEventMap.get( "message" ) ).contains( message ) )
      {
        assertTrue( loggingEventMap.get( "timestamp" ) instanceof Long );
        return;
      }
    }
    throw new AssertionError( "not logged: " + message + " in " + event.get( "loggingEvents" ) );
  }

  public static class SucceedingJob implements Job
  {
    @Override
    public void execute( JobExecutionContext context )
    {
      Logger.getLogger( SucceedingJob.class ).info( "succeeding job runs" );
      context.setResult( "the result" );
      // The listener reports this context entry as the event's userData.
      context.put( JobExecutionContextParam.USER_DATA, "the user data" );
    }
  }

  public static class FailingJob implements Job
  {
    @Override
    public void execute( JobExecutionContext context ) throws JobExecutionException
    {
      Logger.getLogger( FailingJob.class ).warn( "failing job fails" );
      // The wrapped cause's message must show up in the reported exception string.
      throw new JobExecutionException( new IllegalStateException( "the failure" ) );
    }
  }

  /**
   * Vetoes the executions of the job named "vetoed".
   */
  private static class VetoingTriggerListener implements TriggerListener
  {
    @Override
    public String getName()
    {
      return "vetoing";
    }

    @Override
    public void triggerFired( Trigger trigger, JobExecutionContext context )
    {
    }

    @Override
    public boolean vetoJobExecution( Trigger trigger, JobExecutionContext context )
    {
      // Matches by job name only, so just the "vetoed" job is stopped.
      return "vetoed".equals( context.getJobDetail().getName() );
    }

    @Override
    public void triggerMisfired( Trigger trigger )
    {
    }

    @Override
    public void triggerComplete( Trigger trigger, JobExecutionContext context, int instruction )
    {
    }
  }
}
