/*
 * Answers monitoring polls with the state of a managed scheduler, job or trigger, using the common
 * and Quartz scheduler services for the data. Every method checks the licence before its try
 * block, so a LicenseException reaches the caller, while any RuntimeException from reaching the
 * scheduler is logged at info level and reported as UNREACHABLE. Scheduler and trigger states are
 * copied by enum constant name. A job's state is worked out from whether it exists, whether it is
 * executing and the states of its triggers. All three collaborators must be set before use.
 */
package com.selnotec.core.scheduler.quartz.monitor;

import com.selnotec.core.scheduler.common.ICommonSchedulerService;
import com.selnotec.core.scheduler.quartz.IQuartzSchedulerService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecutingJob;
import com.selnotec.domain.model.scheduler.quartz.QuartzTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerState;
import com.selnotec.domain.model.scheduler.quartz.monitor.QuartzMonitorJobState;
import com.selnotec.domain.model.scheduler.quartz.monitor.QuartzMonitorSchedulerState;
import com.selnotec.domain.model.scheduler.quartz.monitor.QuartzMonitorTriggerState;
import com.selnotec.license.v1_0.ILicensedProductFeatures;
import com.selnotec.license.v1_0.LicenseException;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IQuartzMonitoringService} over the {@link ICommonSchedulerService} and the
 * {@link IQuartzSchedulerService}; refuses with a {@link LicenseException} unless the licence feature
 * Quartz/PollMonitoring is on.
 */
public class QuartzMonitoringService
  implements IQuartzMonitoringService
{
  private static final Logger log = LoggerFactory.getLogger ( QuartzMonitoringService.class );

  private ICommonSchedulerService commonSchedulerService;
  private ILicensedProductFeatures licensedProductFeatures;
  private IQuartzSchedulerService quartzSchedulerService;

  public void setCommonSchedulerService ( ICommonSchedulerService commonSchedulerService )
  {
    this.commonSchedulerService = commonSchedulerService;
  }

  public void setLicensedProductFeatures ( ILicensedProductFeatures licensedProductFeatures )
  {
    this.licensedProductFeatures = licensedProductFeatures;
  }

  public void setQuartzSchedulerService ( IQuartzSchedulerService quartzSchedulerService )
  {
    this.quartzSchedulerService = quartzSchedulerService;
  }

  @Override
  public QuartzMonitorSchedulerState getSchedulerState ( SchedulerConnection connection )
  {
    checkLicense ();
    try
    {
      // The conversion matches on the constant's name, so every scheduler status needs a
      // QuartzMonitorSchedulerState constant with the same name. A missing one throws
      // IllegalArgumentException, which the catch below reports as UNREACHABLE.
      return QuartzMonitorSchedulerState.valueOf ( commonSchedulerService.getScheduler ( connection ).getStatus ().name () );
    }
    catch ( RuntimeException e )
    {
      log.info ( "Scheduler of connection {} unreachable: {}", connection.getId (), e.toString () );
      return QuartzMonitorSchedulerState.UNREACHABLE;
    }
  }

  @Override
  public QuartzMonitorJobState getJobState ( SchedulerConnection connection, String jobGroupName, String jobName )
  {
    checkLicense ();
    try
    {
      // A null job detail means the job does not exist, so NOT_FOUND is returned before any
      // executing jobs or triggers are fetched.
      if ( quartzSchedulerService.getJobDetail ( connection, jobGroupName, jobName ) == null )
      {
        return QuartzMonitorJobState.NOT_FOUND;
      }
      // Executing jobs are fetched for the whole group and matched by name here. EXECUTING takes
      // priority over any trigger state.
      for ( QuartzExecutingJob executingJob : quartzSchedulerService.getCurrentlyExecutingJobs ( connection, jobGroupName,
                                                                                                 Locale.US ) )
      {
        if ( jobName.equals ( executingJob.getJobDetail ().getName () ) )
        {
          return QuartzMonitorJobState.EXECUTING;
        }
      }

      List<QuartzTrigger> triggers = quartzSchedulerService.getTriggersOfJob ( connection, jobGroupName, jobName, null,
                                                                               Locale.US );
      // active becomes true if any trigger is not COMPLETE, and paused stays true only while every
      // trigger is PAUSED or COMPLETE. With no triggers, active stays false, so the result is
      // UNSCHEDULED. PAUSED plus COMPLETE gives PAUSED, NORMAL plus PAUSED gives NORMAL, and all
      // COMPLETE gives UNSCHEDULED. An ERROR trigger returns ERROR at once, whatever the others
      // are.
      boolean active = false;
      boolean paused = true;
      for ( QuartzTrigger trigger : triggers )
      {
        if ( trigger.getState () == QuartzTriggerState.ERROR )
        {
          return QuartzMonitorJobState.ERROR;
        }
        active |= trigger.getState () != QuartzTriggerState.COMPLETE;
        paused &= trigger.getState () == QuartzTriggerState.PAUSED || trigger.getState () == QuartzTriggerState.COMPLETE;
      }
      return !active ? QuartzMonitorJobState.UNSCHEDULED
                     : paused ? QuartzMonitorJobState.PAUSED : QuartzMonitorJobState.NORMAL;
    }
    catch ( RuntimeException e )
    {
      log.info ( "Job of connection {} unreachable: {}", connection.getId (), e.toString () );
      return QuartzMonitorJobState.UNREACHABLE;
    }
  }

  @Override
  public QuartzMonitorTriggerState getTriggerState ( SchedulerConnection connection, String triggerGroupName,
                                                    String triggerName )
  {
    checkLicense ();
    try
    {
      QuartzTrigger trigger = quartzSchedulerService.getTrigger ( connection, triggerGroupName, triggerName, Locale.US );
      // A trigger in state NONE is reported as NOT_FOUND, just like a null trigger. Every other
      // state converts by name, so each one needs a QuartzMonitorTriggerState constant with the
      // same name.
      return trigger == null || trigger.getState () == QuartzTriggerState.NONE
        ? QuartzMonitorTriggerState.NOT_FOUND : QuartzMonitorTriggerState.valueOf ( trigger.getState ().name () );
    }
    catch ( RuntimeException e )
    {
      log.info ( "Trigger of connection {} unreachable: {}", connection.getId (), e.toString () );
      return QuartzMonitorTriggerState.UNREACHABLE;
    }
  }

  private void checkLicense ()
  {
    // The feature is looked up on every call, so a licence change applies to the next poll.
    if ( !licensedProductFeatures.getFeatureValueBoolean ( "Quartz", "PollMonitoring" ) )
    {
      throw new LicenseException ( "The licence does not include poll monitoring (Quartz/PollMonitoring)." );
    }
  }
}
