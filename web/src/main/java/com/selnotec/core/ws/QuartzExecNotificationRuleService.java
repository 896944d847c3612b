package com.selnotec.core.ws;

import com.selnotec.core.scheduler.quartz.notif.IQuartzExecNotificationRuleService;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecNotificationRule;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The execution notification rule web service: the rules of the scheduler of a connection, by scope
 * (the whole scheduler, a job or a trigger). Licence features
 * Quartz/QuartzExecNotificationRuleService and Quartz/ExecutionNotifications.
 */
@WebService ( serviceName = "QuartzExecNotificationRuleService" )
public class QuartzExecNotificationRuleService
  extends AbstractEndpoint
{
  private IQuartzExecNotificationRuleService quartzExecNotificationRuleService;

  @WebMethod ( exclude = true )
  public void setQuartzExecNotificationRuleService (
    IQuartzExecNotificationRuleService quartzExecNotificationRuleService )
  {
    this.quartzExecNotificationRuleService = quartzExecNotificationRuleService;
  }

  /**
   * @return the rules for the whole scheduler, by name
   */
  public List<QuartzExecNotificationRule> getNotificationRulesForScheduler (
    @WebParam ( name = "connectionId" ) Long connectionId )
  {
    checkLicensed ( "Quartz", "QuartzExecNotificationRuleService" );
    return quartzExecNotificationRuleService.getNotificationRulesForScheduler (
      getSchedulerConnection ( connectionId ), null );
  }

  /**
   * @return the rules for the job, by name
   */
  public List<QuartzExecNotificationRule> getNotificationRulesForJob (
    @WebParam ( name = "connectionId" ) Long connectionId, @WebParam ( name = "jobGroupName" ) String jobGroupName,
    @WebParam ( name = "jobName" ) String jobName )
  {
    checkLicensed ( "Quartz", "QuartzExecNotificationRuleService" );
    return quartzExecNotificationRuleService.getNotificationRulesForJob ( getSchedulerConnection ( connectionId ),
      jobGroupName, jobName, null );
  }

  /**
   * @return the rules for the trigger, by name
   */
  public List<QuartzExecNotificationRule> getNotificationRulesForTrigger (
    @WebParam ( name = "connectionId" ) Long connectionId,
    @WebParam ( name = "triggerGroupName" ) String triggerGroupName,
    @WebParam ( name = "triggerName" ) String triggerName )
  {
    checkLicensed ( "Quartz", "QuartzExecNotificationRuleService" );
    return quartzExecNotificationRuleService.getNotificationRulesForTrigger ( getSchedulerConnection ( connectionId ),
      triggerGroupName, triggerName, null );
  }
}
