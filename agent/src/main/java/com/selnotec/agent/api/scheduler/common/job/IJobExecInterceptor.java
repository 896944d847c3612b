package com.selnotec.agent.api.scheduler.common.job;

import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent;

import java.util.List;

/**
 * Reports the job execution events of one scheduler type.
 *
 * @param <E> the type of the job execution events
 */
public interface IJobExecInterceptor<E>
{
  /**
   * Reports a finished or vetoed job execution.
   *
   * @param jobExecEvent the job execution event
   * @param loggingEvents the logging events intercepted during the execution
   */
  void onJobExecutionEvent( E jobExecEvent, List<LoggingInterceptorEvent> loggingEvents );
}
