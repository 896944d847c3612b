package com.selnotec.core.scheduler.quartz.monitor;

import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.monitor.QuartzMonitorJobState;
import com.selnotec.domain.model.scheduler.quartz.monitor.QuartzMonitorSchedulerState;
import com.selnotec.domain.model.scheduler.quartz.monitor.QuartzMonitorTriggerState;

/**
 * The states of a managed Quartz scheduler and its jobs and triggers, for monitoring tools. A
 * scheduler that cannot be reached gives UNREACHABLE rather than an exception.
 */
public interface IQuartzMonitoringService
{
  QuartzMonitorSchedulerState getSchedulerState ( SchedulerConnection connection );

  QuartzMonitorJobState getJobState ( SchedulerConnection connection, String jobGroupName, String jobName );

  QuartzMonitorTriggerState getTriggerState ( SchedulerConnection connection, String triggerGroupName,
    String triggerName );
}
