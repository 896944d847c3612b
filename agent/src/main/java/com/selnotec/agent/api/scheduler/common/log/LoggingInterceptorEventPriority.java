package com.selnotec.agent.api.scheduler.common.log;

/**
 * The priority of a {@link LoggingInterceptorEvent}, the logging levels the appenders map to.
 */
public enum LoggingInterceptorEventPriority
{
  TRACE, DEBUG, INFO, WARN, ERROR
}
