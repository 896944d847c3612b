package com.selnotec.core.scheduler.quartz.stats;

import com.selnotec.domain.model.common.TimePeriodLength;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.stats.QuartzExecStatData;
import com.selnotec.domain.type.FixedTimePeriod;

import java.util.Date;
import java.util.List;

/**
 * Statistics of the job executions of managed Quartz schedulers, from the execution history their
 * agents reported. Periods and their parts are those of
 * {@link com.selnotec.core.util.ChartTimePeriodHelper} in the JVM's default time zone; an execution
 * counts in the part it started in. Every method throws
 * {@link com.selnotec.license.v1_0.LicenseException} unless the licence includes the feature
 * Quartz/ExecutionStatistics.
 */
public interface IQuartzExecStatisticsService
{
  /**
   * @param maxPeriods the most periods returned
   * @return the current period of the length and those before it, newest first
   */
  List<FixedTimePeriod> getAvailableTimePeriods ( SchedulerConnection connection, TimePeriodLength periodLength,
    int maxPeriods );

  /**
   * @param periodStart an instant of the period, usually its start
   * @return the statistics of the executions of the job in each part of the period, in order, those
   *         without executions included
   */
  List<QuartzExecStatData> getExecStatDataForJob ( SchedulerConnection connection, String jobGroupName,
    String jobName, TimePeriodLength periodLength, Date periodStart );

  /**
   * @return the statistics of the executions fired by the trigger in each part of the period
   * @see #getExecStatDataForJob(SchedulerConnection, String, String, TimePeriodLength, Date)
   */
  List<QuartzExecStatData> getExecStatDataForTrigger ( SchedulerConnection connection, String triggerGroupName,
    String triggerName, TimePeriodLength periodLength, Date periodStart );

  /**
   * @return the statistics of all executions of the scheduler in each part of the period
   * @see #getExecStatDataForJob(SchedulerConnection, String, String, TimePeriodLength, Date)
   */
  List<QuartzExecStatData> getExecStatDataForScheduler ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart );

  /**
   * @param periodStart an instant of the period, usually its start
   * @param maxResults the most jobs returned; null for a default
   * @return the statistics of the jobs executed in the period, the most executions first
   */
  List<QuartzExecStatData> getMostFrequentlyExecutedJobs ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults );

  /**
   * @return the statistics of the jobs executed in the period, the lowest average duration first;
   *         jobs without a duration (only vetoed) left out
   * @see #getMostFrequentlyExecutedJobs(SchedulerConnection, TimePeriodLength, Date, Integer)
   */
  List<QuartzExecStatData> getFastestExecutedJobs ( SchedulerConnection connection, TimePeriodLength periodLength,
    Date periodStart, Integer maxResults );

  /**
   * @return the statistics of the jobs executed in the period, the highest average duration first;
   *         jobs without a duration (only vetoed) left out
   * @see #getMostFrequentlyExecutedJobs(SchedulerConnection, TimePeriodLength, Date, Integer)
   */
  List<QuartzExecStatData> getSlowestExecutedJobs ( SchedulerConnection connection, TimePeriodLength periodLength,
    Date periodStart, Integer maxResults );

  /**
   * @return the statistics of the triggers that fired executions in the period, the most executions
   *         first
   * @see #getMostFrequentlyExecutedJobs(SchedulerConnection, TimePeriodLength, Date, Integer)
   */
  List<QuartzExecStatData> getMostFrequentlyExecutedTriggers ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults );

  /**
   * @return the triggers' statistics as {@link #getFastestExecutedJobs} gives the jobs'
   */
  List<QuartzExecStatData> getFastestExecutedTriggers ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults );

  /**
   * @return the triggers' statistics as {@link #getSlowestExecutedJobs} gives the jobs'
   */
  List<QuartzExecStatData> getSlowestExecutedTriggers ( SchedulerConnection connection,
    TimePeriodLength periodLength, Date periodStart, Integer maxResults );
}
