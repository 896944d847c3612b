/*
 * Keeps a buffer of logging events for each thread between startIntercept and stopIntercept.
 * intercept timestamps and appends events only while that thread's list exists, so events from a
 * thread that was never started, or was already stopped, are dropped. A second start replaces the
 * list and discards what was collected.
 */
package com.selnotec.agent;

import com.selnotec.agent.api.scheduler.common.log.ILoggingInterceptor;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's {@link ILoggingInterceptor}: a buffer of logging events per intercepted thread. Public,
 * because LoggingInterceptorWrapper calls it through reflection.
 */
public class LoggingInterceptor implements ILoggingInterceptor
{
  /**
   * The events collected per intercepted thread.
   */
  private final Map<Thread, List<LoggingInterceptorEvent>> threadEvents = new ConcurrentHashMap<>();

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isIntercepting( Thread thread )
  {
    return threadEvents.containsKey( thread );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void intercept( Thread thread, LoggingInterceptorEvent event )
  {
    List<LoggingInterceptorEvent> events = threadEvents.get( thread );
    if ( events != null )
    {
      event.setTimestamp( Calendar.getInstance() );
      events.add( event );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startIntercept( Thread thread )
  {
    // The list is synchronized because the intercepted thread appends to it while another thread
    // may copy it in getLoggingEvents.
    threadEvents.put( thread, Collections.synchronizedList( new ArrayList<LoggingInterceptorEvent>() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopIntercept( Thread thread )
  {
    threadEvents.remove( thread );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<LoggingInterceptorEvent> getLoggingEvents( Thread thread )
  {
    List<LoggingInterceptorEvent> events = threadEvents.get( thread );
    // The caller gets a snapshot that later events do not change, and an empty list rather than
    // null for a thread that is not intercepted.
    return events == null ? new ArrayList<LoggingInterceptorEvent>() : new ArrayList<>( events );
  }
}
