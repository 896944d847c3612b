package com.selnotec.domain.model.scheduler.quartz.stats;

/**
 * The execution statistics charts of a Quartz job.
 */
public enum QuartzJobStatisticsType
{
  JOB_EXEC_COUNT, JOB_EXEC_TIME
}
