package com.selnotec.domain.model.scheduler.quartz.monitor;

/**
 * The state of a trigger of a managed Quartz scheduler as a monitoring tool reads it from the
 * monitor URL: Quartz's trigger states and the cases in which there is none.
 */
public enum QuartzMonitorTriggerState
{
  /**
   * The trigger waits for its next fire time.
   */
  NORMAL,

  /**
   * The trigger is paused.
   */
  PAUSED,

  /**
   * The trigger will not fire again.
   */
  COMPLETE,

  /**
   * The scheduler could not fire the trigger, e.g. its job class could not be loaded.
   */
  ERROR,

  /**
   * The trigger waits until an execution of its job that does not allow concurrent ones ends.
   */
  BLOCKED,

  /**
   * The scheduler has no trigger of that group and name.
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
