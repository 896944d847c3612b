package com.selnotec.agent.api;

import com.selnotec.agent.api.scheduler.common.job.IJobExecInterceptor;
import com.selnotec.agent.api.scheduler.common.log.ILoggingInterceptor;

/**
 * The SelnoTec Agent as the job listeners and logging appenders of a managed application see it.
 */
public interface IAgent
{
  /**
   * Returns the logging interceptor that collects the logging events of job executions.
   *
   * @return the logging interceptor
   */
  ILoggingInterceptor getLoggingInterceptor();

  /**
   * Returns the interceptor that reports the job execution events of schedulers of the given type.
   *
   * @param schedulerType the scheduler type, e.g. "QUARTZ"
   * @param <E> the type of the job execution events of that scheduler type
   * @return the job execution event interceptor
   * @throws IllegalArgumentException if the scheduler type is not supported
   */
  <E> IJobExecInterceptor<E> getJobExecInterceptor( String schedulerType );
}
