package com.selnotec.domain.model.scheduler.quartz.stats;

/**
 * The execution statistics charts of a Quartz trigger.
 */
public enum TriggerStatisticsType
{
  TRIGGER_EXEC_COUNT, TRIGGER_EXEC_TIME
}
