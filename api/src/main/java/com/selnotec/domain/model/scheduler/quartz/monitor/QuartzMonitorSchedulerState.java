package com.selnotec.domain.model.scheduler.quartz.monitor;

/**
 * The state of a managed Quartz scheduler as a monitoring tool reads it from the monitor URL.
 */
public enum QuartzMonitorSchedulerState
{
  /**
   * The scheduler runs and fires its triggers.
   */
  STARTED,

  /**
   * The scheduler is in standby (paused, or not started yet) and fires no triggers.
   */
  PAUSED,

  /**
   * The scheduler has been shut down.
   */
  STOPPED,

  /**
   * The scheduler's JVM or its scheduler MBean cannot be reached.
   */
  UNREACHABLE,

  /**
   * The request was invalid, e.g. an unknown connection.
   */
  ERROR_VALIDATION
}
