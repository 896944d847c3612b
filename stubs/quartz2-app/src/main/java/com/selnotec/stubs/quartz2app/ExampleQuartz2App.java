/*
 * Stand-in: an example managed application, standing in for a customer's Quartz 2.1.7 application
 * that the SelnoTec web application manages. It runs a Quartz scheduler with JMX export on, the
 * SelnoTec agent's QuartzJobListener as a global job listener, the logback interception appender
 * (logback.xml; the hello job also logs a line through log4j2 and its interception appender,
 * log4j2.xml) and a few example jobs, and a JMX connector server on 127.0.0.1. The hello job also
 * has a cron trigger (helloCron, every minute) with the annual calendar "holidays"; the job vetoed
 * runs the hello job's class every 10 s, and a trigger listener vetoes each of its executions; the misfire
 * threshold is 1 s, so that a trigger paused for a few seconds and resumed misfires.
 *
 * Usage: java -jar quartz2-app.jar <jmxPort> [rmi|jmxmp] [username password]
 * When ready it prints one line to stdout: READY <jmx service url> <scheduler MBean object name>
 * (its log goes to stderr), then runs until killed.
 */
package com.selnotec.stubs.quartz2app;

import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.SimpleScheduleBuilder.simpleSchedule;
import static org.quartz.TriggerBuilder.newTrigger;

import com.selnotec.domain.model.scheduler.quartz.JobExecutionContextParam;
import com.selnotec.stubs.jmx.ExampleJmxConnectorServer;

import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.listeners.TriggerListenerSupport;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.calendar.AnnualCalendar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example managed application on Quartz 2.
 */
public class ExampleQuartz2App
{
  private static final Logger log = LoggerFactory.getLogger( ExampleQuartz2App.class );

  public static void main( String[] args ) throws Exception
  {
    if ( args.length != 1 && args.length != 2 && args.length != 4 )
    {
      System.err.println( "Usage: java -jar quartz2-app.jar <jmxPort> [rmi|jmxmp] [username password]" );
      System.exit( 2 );
    }
    int port = Integer.parseInt( args[0] );
    String protocol = args.length > 1 ? args[1] : "rmi";
    String username = args.length > 2 ? args[2] : null;
    String password = args.length > 2 ? args[3] : null;

    JMXServiceURL url = ExampleJmxConnectorServer.start( port, protocol, username, password );

    Properties props = new Properties();
    props.setProperty( "org.quartz.scheduler.instanceName", "ExampleScheduler2" );
    props.setProperty( "org.quartz.scheduler.jmx.export", "true" );
    props.setProperty( "org.quartz.scheduler.skipUpdateCheck", "true" );
    props.setProperty( "org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool" );
    props.setProperty( "org.quartz.threadPool.threadCount", "3" );
    props.setProperty( "org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore" );
    props.setProperty( "org.quartz.jobStore.misfireThreshold", "1000" );
    props.setProperty( "org.quartz.jobListener.SelnoTec.class",
                       "com.selnotec.api.agent.scheduler.quartz.v2.listener.QuartzJobListener" );
    Scheduler scheduler = new StdSchedulerFactory( props ).getScheduler();

    AnnualCalendar holidays = new AnnualCalendar();
    holidays.setDescription( "New Year's Day and Christmas Day" );
    holidays.setDayExcluded( new GregorianCalendar( 2000, Calendar.JANUARY, 1 ), true );
    holidays.setDayExcluded( new GregorianCalendar( 2000, Calendar.DECEMBER, 25 ), true );
    scheduler.addCalendar( "holidays", holidays, false, false );

    scheduler.scheduleJob( newJob( HelloJob.class ).withIdentity( "hello", "examples" )
                               .usingJobData( "greeting", "Hello" ).usingJobData( "count", 3 ).build(),
                           newTrigger().withIdentity( "helloEvery5s", "examples" ).usingJobData( "recipient", "world" )
                               .withSchedule( simpleSchedule().withIntervalInSeconds( 5 ).repeatForever() ).startNow().build() );
    scheduler.scheduleJob( newTrigger().withIdentity( "helloCron", "examples" ).forJob( "hello", "examples" )
                               .usingJobData( "recipient", "world" ).withSchedule( cronSchedule( "0 * * * * ?" ) )
                               .modifiedByCalendar( "holidays" ).build() );
    scheduler.scheduleJob( newJob( FailingJob.class ).withIdentity( "failing", "examples" )
                               .usingJobData( "reason", "the example always fails" ).build(),
                           newTrigger().withIdentity( "failingEvery20s", "examples" )
                               .withSchedule( simpleSchedule().withIntervalInSeconds( 20 ).repeatForever() ).startNow().build() );
    scheduler.scheduleJob( newJob( LongRunningJob.class ).withIdentity( "longRunning", "examples" )
                               .usingJobData( "durationSeconds", 60 ).build(),
                           newTrigger().withIdentity( "longRunningEvery2m", "examples" )
                               .withSchedule( simpleSchedule().withIntervalInSeconds( 120 ).repeatForever() ).startNow().build() );
    scheduler.scheduleJob( newJob( HelloJob.class ).withIdentity( "vetoed", "examples" ).usingJobData( "greeting", "Vetoed" ).build(),
                           newTrigger().withIdentity( "vetoedEvery10s", "examples" )
                               .withSchedule( simpleSchedule().withIntervalInSeconds( 10 ).repeatForever() ).startNow().build() );
    scheduler.getListenerManager().addTriggerListener( new TriggerListenerSupport()
    {
      @Override
      public String getName()
      {
        return "vetoer";
      }

      @Override
      public boolean vetoJobExecution( Trigger trigger, JobExecutionContext context )
      {
        return "vetoed".equals( trigger.getJobKey().getName() );
      }
    } );
    scheduler.start();

    ObjectName schedulerObjectName = ManagementFactory.getPlatformMBeanServer()
        .queryNames( new ObjectName( "quartz:type=QuartzScheduler,name=ExampleScheduler2,*" ), null ).iterator().next();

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
      LogManager.getLogger( HelloJob.class ).info( "log4j2: " + greeting );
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
      log.warn( "About to fail: {}", reason );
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
        log.info( "Working, second {} of {}", ++second, durationSeconds );
        try
        {
          Thread.sleep( 1000 );
        }
        catch ( InterruptedException e )
        {
          interrupted = true;
        }
      }
      log.info( interrupted ? "Interrupted after {} s" : "Done after {} s", second );
      context.setResult( ( interrupted ? "interrupted after " : "done after " ) + second + " s" );
    }

    @Override
    public void interrupt()
    {
      interrupted = true;
    }
  }
}
