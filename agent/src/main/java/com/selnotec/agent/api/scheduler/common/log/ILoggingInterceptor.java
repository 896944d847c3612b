package com.selnotec.agent.api.scheduler.common.log;

import java.util.List;

/**
 * Collects, per thread, the logging events that the appenders hand it while a job runs on that
 * thread: between {@link #startIntercept(Thread)} and {@link #stopIntercept(Thread)}.
 */
public interface ILoggingInterceptor
{
  /**
   * Returns true if logging events of the thread are being intercepted.
   *
   * @param thread the thread
   * @return true if logging events of the thread are being intercepted
   */
  boolean isIntercepting( Thread thread );

  /**
   * Adds a logging event of the thread, stamped with the current time. Ignored if the thread is
   * not being intercepted.
   *
   * @param thread the thread that logged the event
   * @param event the logging event
   */
  void intercept( Thread thread, LoggingInterceptorEvent event );

  /**
   * Starts intercepting logging events of the thread, with no events collected yet.
   *
   * @param thread the thread
   */
  void startIntercept( Thread thread );

  /**
   * Stops intercepting logging events of the thread and drops the events collected.
   *
   * @param thread the thread
   */
  void stopIntercept( Thread thread );

  /**
   * Returns the logging events collected for the thread so far, in the order they were logged.
   *
   * @param thread the thread
   * @return a copy of the collected events; empty if the thread is not being intercepted
   */
  List<LoggingInterceptorEvent> getLoggingEvents( Thread thread );
}
