package com.selnotec.core.scheduler.quartz.misfire;

import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzMisfiredTrigger;
import com.selnotec.domain.type.TimePeriod;

import java.util.List;
import java.util.TimeZone;

/**
 * The misfires of the triggers of managed Quartz schedulers that their agents reported.
 */
public interface IQuartzMisfiredTriggerService
{
  /**
   * @param fetchPeriod the period the misfires were noticed in; null for any time
   * @param maxFetchSize the most misfires returned; null for a default
   * @param filterQuery Lucene classic query over the misfires' properties; blank for all
   * @param timeZone the time zone of the returned times
   * @return the misfires of the connection's scheduler, newest first
   * @throws IllegalArgumentException for a malformed filter query, caused by the parser's error
   */
  List<QuartzMisfiredTrigger> getMisfiredTriggersForScheduler ( SchedulerConnection connection,
    TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery, TimeZone timeZone );

  /**
   * @return the misfires of the triggers of the job, newest first
   * @see #getMisfiredTriggersForScheduler(SchedulerConnection, TimePeriod, Integer, String, TimeZone)
   */
  List<QuartzMisfiredTrigger> getMisfiredTriggersForJob ( SchedulerConnection connection, String jobGroupName,
    String jobName, TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery, TimeZone timeZone );

  /**
   * @return the misfires of the trigger, newest first
   * @see #getMisfiredTriggersForScheduler(SchedulerConnection, TimePeriod, Integer, String, TimeZone)
   */
  List<QuartzMisfiredTrigger> getMisfiredTriggersForTrigger ( SchedulerConnection connection,
    String triggerGroupName, String triggerName, TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery,
    TimeZone timeZone );

}
