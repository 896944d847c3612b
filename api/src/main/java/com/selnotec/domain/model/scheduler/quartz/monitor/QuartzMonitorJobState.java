package com.selnotec.domain.model.scheduler.quartz.monitor;

/**
 * The state of a job of a managed Quartz scheduler as a monitoring tool reads it from the monitor
 * URL.
 */
public enum QuartzMonitorJobState
{
  /**
   * The job is not executing and has a trigger that can fire.
   */
  NORMAL,

  /**
   * The job is executing now.
   */
  EXECUTING,

  /**
   * All of the job's triggers are paused.
   */
  PAUSED,

  /**
   * One of the job's triggers is in error: the scheduler could not fire it.
   */
  ERROR,

  /**
   * The job has no trigger that will fire again (none at all, or all complete).
   */
  UNSCHEDULED,

  /**
   * The scheduler has no job of that group and name.
   */
  NOT_FOUND,

  /**
   * The scheduler's JVM or its scheduler MBean cannot be reached.
   */
  UNREACHABLE,

  /**
   * The request was invalid, e.g. an unknown connection.
   */
  ERROR_VALIDATION
}
