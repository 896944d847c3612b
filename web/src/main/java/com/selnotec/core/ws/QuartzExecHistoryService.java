package com.selnotec.core.ws;

import com.selnotec.core.scheduler.quartz.history.IQuartzExecHistoryService;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecHistory;
import com.selnotec.domain.type.TimePeriod;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The execution history web service: the executions of the jobs of the scheduler of a connection
 * that started in a period, newest first, at most 1000. Licence features Quartz/QuartzExecHistoryService
 * and Quartz/ExecutionHistory.
 */
@WebService ( serviceName = "QuartzExecHistoryService" )
public class QuartzExecHistoryService
  extends AbstractEndpoint
{
  private IQuartzExecHistoryService quartzExecHistoryService;

  @WebMethod ( exclude = true )
  public void setQuartzExecHistoryService ( IQuartzExecHistoryService quartzExecHistoryService )
  {
    this.quartzExecHistoryService = quartzExecHistoryService;
  }

  /**
   * @param period null or an open bound for any time; the times returned are in the time zone of
   *        its bounds
   * @return the executions of the scheduler's jobs
   */
  public List<QuartzExecHistory> getExecHistoryForScheduler ( @WebParam ( name = "connectionId" ) Long connectionId,
    @WebParam ( name = "period" ) TimePeriod period )
  {
    checkLicensed ( "Quartz", "QuartzExecHistoryService" );
    return quartzExecHistoryService.getExecHistoryForScheduler ( getSchedulerConnection ( connectionId ), period,
      null, null );
  }

  /**
   * @see #getExecHistoryForScheduler(Long, TimePeriod)
   * @return the executions of the job
   */
  public List<QuartzExecHistory> getExecHistoryForJob ( @WebParam ( name = "connectionId" ) Long connectionId,
    @WebParam ( name = "jobGroupName" ) String jobGroupName, @WebParam ( name = "jobName" ) String jobName,
    @WebParam ( name = "period" ) TimePeriod period )
  {
    checkLicensed ( "Quartz", "QuartzExecHistoryService" );
    return quartzExecHistoryService.getExecHistoryForJob ( getSchedulerConnection ( connectionId ), jobGroupName,
      jobName, period, null, null );
  }
}
