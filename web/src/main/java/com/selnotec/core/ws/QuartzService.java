package com.selnotec.core.ws;

import com.selnotec.core.scheduler.quartz.IQuartzSchedulerService;
import com.selnotec.domain.model.scheduler.quartz.QuartzCalendarIntervalTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzCronTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDetail;
import com.selnotec.domain.model.scheduler.quartz.QuartzSimpleTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerWithJobDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The Quartz web service: the jobs and triggers of the scheduler of a connection. Licence feature
 * Quartz/QuartzService.
 */
@WebService ( serviceName = "QuartzService" )
@XmlSeeAlso ( { QuartzSimpleTrigger.class, QuartzCronTrigger.class, QuartzCalendarIntervalTrigger.class } )
public class QuartzService
  extends AbstractEndpoint
{
  private IQuartzSchedulerService quartzSchedulerService;

  @WebMethod ( exclude = true )
  public void setQuartzSchedulerService ( IQuartzSchedulerService quartzSchedulerService )
  {
    this.quartzSchedulerService = quartzSchedulerService;
  }

  /**
   * @return the jobs, by group and name
   */
  public List<QuartzJobDetail> getJobs ( @WebParam ( name = "connectionId" ) Long connectionId )
  {
    checkLicensed ( "Quartz", "QuartzService" );
    return quartzSchedulerService.getJobDetails ( getSchedulerConnection ( connectionId ), null, null );
  }

  /**
   * @return the triggers, by group and name; triggers of other kinds than simple, cron and calendar
   *         interval are left out
   */
  public List<QuartzTrigger> getTriggers ( @WebParam ( name = "connectionId" ) Long connectionId )
  {
    checkLicensed ( "Quartz", "QuartzService" );
    List<QuartzTrigger> triggers = new ArrayList<> ();
    for ( QuartzTriggerWithJobDetail triggerWithJobDetail : quartzSchedulerService.getTriggersWithJobDetail (
      getSchedulerConnection ( connectionId ), null, null, Locale.ENGLISH ) )
    {
      triggers.add ( triggerWithJobDetail.getTrigger () );
    }
    return triggers;
  }
}
