/*
 * Stand-in: an example managed application, standing in for a customer's Quartz 1.8.6 application
 * that the SelnoTec web application manages. It runs a Quartz scheduler with JMX export on, the
 * SelnoTec agent's QuartzJobListener as a global job listener, the log4j interception appender
 * (log4j.properties) and a few example jobs, and a JMX connector server on 127.0.0.1. The hello job
 * also has a cron trigger (helloCron, every minute) with the annual calendar "holidays"; the misfire
 * threshold is 1 s, so that a trigger paused for a few seconds and resumed misfires.
 *
 * Usage: java -jar quartz1-app.jar <jmxPort> [rmi|jmxmp] [username password]
 * When ready it prints one line to stdout: READY <jmx service url> <scheduler MBean object name>
 * (its log goes to stderr), then runs until killed.
 */
package com.selnotec.stubs.quartz1app;

import com.selnotec.domain.model.scheduler.quartz.JobExecutionContextParam;
import com.selnotec.stubs.jmx.ExampleJmxConnectorServer;

import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.calendar.AnnualCalendar;

/**
 * The example managed application on Quartz 1.
 */
public class ExampleQuartz1App
{
  private static final Logger log = Logger.getLogger( ExampleQuartz1App.class );

  public static void main( String[] args ) throws Exception
  {
    if ( args.length != 1 && args.length != 2 && args.length != 4 )
    {
      System.err.println( "Usage: java -jar quartz1-app.jar <jmxPort> [rmi|jmxmp] [username password]" );
      System.exit( 2 );
    }
    int port = Integer.parseInt( args[0] );
    String protocol = args.length > 1 ? args[1] : "rmi";
    String username = args.length > 2 ? args[2] : null;
    String password = args.length > 2 ? args[3] : null;

    JMXServiceURL url = ExampleJmxConnectorServer.start( port, protocol, username, password );

    Properties props = new Properties();
    props.setProperty( "org.quartz.scheduler.instanceName", "ExampleScheduler1" );
    props.setProperty( "org.quartz.scheduler.jmx.export", "true" );
    props.setProperty( "org.quartz.scheduler.skipUpdateCheck", "true" );
    props.setProperty( "org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool" );
    props.setProperty( "org.quartz.threadPool.threadCount", "3" );
    props.setProperty( "org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore" );
    props.setProperty( "org.quartz.jobStore.misfireThreshold", "1000" );
    props.setProperty( "org.quartz.jobListener.SelnoTec.class",
                       "com.selnotec.api.agent.scheduler.quartz.v1.listener.QuartzJobListener" );
    Scheduler scheduler = new StdSchedulerFactory( props ).getScheduler();

    AnnualCalendar holidays = new AnnualCalendar();
    holidays.setDescription( "New Year's Day and Christmas Day" );
    holidays.setDayExcluded( new GregorianCalendar( 2000, Calendar.JANUARY, 1 ), true );
    holidays.setDayExcluded( new GregorianCalendar( 2000, Calendar.DECEMBER, 25 ), true );
    scheduler.addCalendar( "holidays", holidays, false, false );

    JobDetail hello = new JobDetail( "hello", "examples", HelloJob.class );
    hello.getJobDataMap().put( "greeting", "Hello" );
    hello.getJobDataMap().put( "count", 3 );
    SimpleTrigger helloTrigger = new SimpleTrigger( "helloEvery5s", "examples", SimpleTrigger.REPEAT_INDEFINITELY, 5000L );
    helloTrigger.getJobDataMap().put( "recipient", "world" );
    scheduler.scheduleJob( hello, helloTrigger );
    CronTrigger helloCron = new CronTrigger( "helloCron", "examples", "hello", "examples", "0 * * * * ?" );
    helloCron.getJobDataMap().put( "recipient", "world" );
    helloCron.setCalendarName( "holidays" );
    scheduler.scheduleJob( helloCron );

    JobDetail failing = new JobDetail( "failing", "examples", FailingJob.class );
    failing.getJobDataMap().put( "reason", "the example always fails" );
    scheduler.scheduleJob( failing, new SimpleTrigger( "failingEvery20s", "examples", SimpleTrigger.REPEAT_INDEFINITELY, 20000L ) );

    JobDetail longRunning = new JobDetail( "longRunning", "examples", LongRunningJob.class );
    longRunning.getJobDataMap().put( "durationSeconds", 60 );
    scheduler.scheduleJob( longRunning, new SimpleTrigger( "longRunningEvery2m", "examples", SimpleTrigger.REPEAT_INDEFINITELY, 120000L ) );

    scheduler.start();

    ObjectName schedulerObjectName = ManagementFactory.getPlatformMBeanServer()
        .queryNames( new ObjectName( "quartz:type=QuartzScheduler,name=ExampleScheduler1,*" ), null ).iterator().next();

    // Quartz's non-daemon threads keep the application up until it is killed.
    System.out.println( "READY " + url + " " + schedulerObjectName );
    System.out.flush();
  }

  /**
   * Logs a greeting and succeeds with a result and user data.
   */
  public static class HelloJob implements Job
  {
    @Override
    public void execute( JobExecutionContext context )
    {
      String greeting = context.getMergedJobDataMap().getString( "greeting" ) + ", "
          + context.getMergedJobDataMap().getString( "recipient" ) + "!";
      log.info( greeting );
      context.setResult( greeting );
      context.put( JobExecutionContextParam.USER_DATA, "greeted at " + new Date() );
    }
  }

  /**
   * Logs a warning and fails.
   */
  public static class FailingJob implements Job
  {
    @Override
    public void execute( JobExecutionContext context ) throws JobExecutionException
    {
      String reason = context.getMergedJobDataMap().getString( "reason" );
      log.warn( "About to fail: " + reason );
      throw new JobExecutionException( new IllegalStateException( reason ) );
    }
  }

  /**
   * Runs for a while, logging every second, until done or interrupted.
   */
  public static class LongRunningJob implements InterruptableJob
  {
    private volatile boolean interrupted;

    @Override
    public void execute( JobExecutionContext context )
    {
      int durationSeconds = context.getMergedJobDataMap().getInt( "durationSeconds" );
      int second = 0;
      while ( second < durationSeconds && !interrupted )
      {
        log.info( "Working, second " + ++second + " of " + durationSeconds );
        try
        {
          Thread.sleep( 1000 );
        }
        catch ( InterruptedException e )
        {
          interrupted = true;
        }
      }
      log.info( ( interrupted ? "Interrupted after " : "Done after " ) + second + " s" );
      context.setResult( ( interrupted ? "interrupted after " : "done after " ) + second + " s" );
    }

    @Override
    public void interrupt()
    {
      interrupted = true;
    }
  }
}
