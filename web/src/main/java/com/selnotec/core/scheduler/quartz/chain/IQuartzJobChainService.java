package com.selnotec.core.scheduler.quartz.chain;

import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobChain;

import java.util.List;

/**
 * The job chains of the schedulers of the connections. Every member throws
 * {@link com.selnotec.license.v1_0.LicenseException} when the licence feature Quartz/JobChaining is
 * off.
 */
public interface IQuartzJobChainService
{
  /**
   * @param filterQuery Lucene classic query over the chains' properties; blank for all
   * @return the chains of the connection's scheduler, by name
   * @throws IllegalArgumentException for a malformed filter query, caused by the parser's error
   */
  List<QuartzJobChain> getJobChainsForScheduler ( SchedulerConnection connection, String filterQuery );

  /**
   * @return the chains whose source is the job, by name
   * @see #getJobChainsForScheduler(SchedulerConnection, String)
   */
  List<QuartzJobChain> getJobChainsForJob ( SchedulerConnection connection, String jobGroupName, String jobName,
    String filterQuery );

  /**
   * @return the chains whose source is the trigger, by name
   * @see #getJobChainsForScheduler(SchedulerConnection, String)
   */
  List<QuartzJobChain> getJobChainsForTrigger ( SchedulerConnection connection, String triggerGroupName,
    String triggerName, String filterQuery );

  /**
   * @return the chain of the connection's scheduler, null when none has the id
   */
  QuartzJobChain getJobChain ( SchedulerConnection connection, Long jobChainId );

  /**
   * @return the id of the new chain
   */
  Long addJobChain ( SchedulerConnection connection, QuartzJobChain jobChain );

  /**
   * Overwrites the chain of its id with all its values.
   */
  void updateJobChain ( SchedulerConnection connection, QuartzJobChain jobChain );

  void deleteJobChain ( SchedulerConnection connection, Long jobChainId );

  /**
   * @param excludedIds the chains left out of the comparison, e.g. the one being updated
   * @return whether no other chain of the same source job or trigger has the name
   */
  boolean isJobChainNameUnique ( SchedulerConnection connection, String name, String jobGroupName, String jobName,
    String triggerGroupName, String triggerName, Long... excludedIds );
}
