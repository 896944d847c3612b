package com.selnotec.core.ws;

import com.selnotec.core.scheduler.quartz.chain.IQuartzJobChainService;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobChain;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The job chain web service: the job chains of the scheduler of a connection. Licence features
 * Quartz/QuartzJobChainService and Quartz/JobChaining.
 */
@WebService ( serviceName = "QuartzJobChainService" )
public class QuartzJobChainService
  extends AbstractEndpoint
{
  private IQuartzJobChainService quartzJobChainService;

  @WebMethod ( exclude = true )
  public void setQuartzJobChainService ( IQuartzJobChainService quartzJobChainService )
  {
    this.quartzJobChainService = quartzJobChainService;
  }

  /**
   * @return the chains, by name
   */
  public List<QuartzJobChain> getJobChains ( @WebParam ( name = "connectionId" ) Long connectionId )
  {
    checkLicensed ( "Quartz", "QuartzJobChainService" );
    return quartzJobChainService.getJobChainsForScheduler ( getSchedulerConnection ( connectionId ), null );
  }
}
