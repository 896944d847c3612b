/*
 * Checks that the log4j2 appender gives the agent's logging interceptor only lines logged while
 * the current thread is intercepted. A warning before startIntercept is left out, and the one
 * after it is captured with its level, message and timestamp.
 */
package com.selnotec.api.agent.log.log4j2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selnotec.agent.Agent;
import com.selnotec.agent.api.scheduler.common.log.ILoggingInterceptor;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEventPriority;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.Test;

/**
 * The log4j2 appender, configured in log4j2-test.xml, hands the lines of an intercepted thread to
 * the agent, and only those.
 */
public class ClassicLog4j2InterceptionAppenderTest
{
  @Test
  public void capturesLinesOfInterceptedThread()
  {
    ILoggingInterceptor interceptor = Agent.getInstance().getLoggingInterceptor();
    Thread thread = Thread.currentThread();

    // Logged before interception, this line must not be among the events, which the size check of
    // 1 confirms.
    LogManager.getLogger( "test" ).warn( "before interception" );
    interceptor.startIntercept( thread );
    try
    {
      LogManager.getLogger( "test" ).warn( "intercepted line" );
      List<LoggingInterceptorEvent> events = interceptor.getLoggingEvents( thread );

      assertEquals( 1, events.size() );
      assertEquals( LoggingInterceptorEventPriority.WARN, events.get( 0 ).getPriority() );
      assertEquals( "intercepted line", events.get( 0 ).getMessage() );
      assertNotNull( events.get( 0 ).getTimestamp() );
    }
    finally
    {
      // In finally, the thread is not left intercepted when an assertion fails.
      interceptor.stopIntercept( thread );
    }
  }
}
