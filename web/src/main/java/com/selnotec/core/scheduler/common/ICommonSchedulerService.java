package com.selnotec.core.scheduler.common;

import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.Scheduler;
import com.selnotec.domain.model.scheduler.SchedulerType;

import java.util.List;

/**
 * The managed schedulers, through their MBeans at the connections' JMX services. A failure to
 * connect or to call the MBean is a RuntimeException whose cause is the JMX exception.
 */
public interface ICommonSchedulerService
{
  /**
   * @return the scheduler with its version and status
   * @throws com.selnotec.core.ServiceException when the JMX service has no MBean of the
   *         connection's object name
   */
  Scheduler getScheduler ( SchedulerConnection connection );

  /**
   * @return the schedulers of the type at the JMX service, by object name
   */
  List<? extends Scheduler> getSchedulers ( SchedulerType schedulerType, RemoteJmxService remoteJmxService );

  /**
   * Starts the scheduler, or resumes it from standby.
   *
   * @throws com.selnotec.core.ServiceException when the scheduler is not found
   */
  void startScheduler ( SchedulerConnection connection );

  /**
   * Shuts the scheduler down; it cannot be started again. Quartz then unregisters its MBean, so the
   * scheduler is not found afterwards.
   *
   * @throws com.selnotec.core.ServiceException when the scheduler is not found
   */
  void stopScheduler ( SchedulerConnection connection );

  /**
   * Puts the scheduler in standby: it fires no triggers until it is started again.
   *
   * @throws com.selnotec.core.ServiceException when the scheduler is not found
   */
  void pauseScheduler ( SchedulerConnection connection );

  /**
   * @return the JMX service for logs, with the password masked
   */
  String blankAuthPassword ( RemoteJmxService remoteJmxService );
}
