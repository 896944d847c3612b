package com.selnotec.domain.model.scheduler.quartz.stats;

/**
 * The execution statistics charts of a Quartz scheduler: its executions over the period, and its
 * jobs and triggers executed most often, fastest (lowest average duration) and slowest.
 */
public enum QuartzSchedulerStatisticsType
{
  JOB_EXEC_COUNT, JOB_EXEC_TIME, TOP_MOST_FREQ_EXEC_JOBS, TOP_FASTEST_EXEC_JOBS, TOP_SLOWEST_EXEC_JOBS,
  TOP_MOST_FREQ_EXEC_TRIGGERS, TOP_FASTEST_EXEC_TRIGGERS, TOP_SLOWEST_EXEC_TRIGGERS
}
