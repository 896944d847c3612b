package com.selnotec.api.agent.log.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import com.selnotec.agent.Agent;
import com.selnotec.agent.api.IAgent;
import com.selnotec.agent.api.scheduler.common.log.ILoggingInterceptor;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEventPriority;

/**
 * Logback classic appender that intercepts logging events produced by a SelnoTec Agent
 * managed Quartz 1.x/2.x scheduler instance.
 * <p/>
 * To intercept Quartz 1.x/2.x scheduler logging events, add the following appender to your existing
 * logback configuration file where your existing appenders are defined.
 * <pre>
 *  <appender name="SelnoTecLogbackInterceptionAppender" class="com.selnotec.api.agent.log.logback.ClassicLogbackInterceptionAppender">
 *     <layout class="ch.qos.logback.classic.PatternLayout">
 *       <pattern>%m%n</pattern>
 *     </layout>
 *  </appender>
 * </pre>
 */
public class ClassicLogbackInterceptionAppender<E> extends AppenderBase<E>
{
  /**
   * The default logging interceptor event priority.
   */
  private static final LoggingInterceptorEventPriority DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY
      = LoggingInterceptorEventPriority.INFO;

  /**
   * The layout associated with this appender.
   */
  protected Layout<E> layout;

  /**
   * The logging interceptor to intercept logging events produced by Quartz scheduler.
   */
  private ILoggingInterceptor loggingInterceptor;

  /**
   * Constructs a new instance.
   */
  public ClassicLogbackInterceptionAppender() {
    // Default name, e.g. "SelnoTec-ClassicLogbackInterceptionAppender".
    setName( "SelnoTec-" + ClassicLogbackInterceptionAppender.class.getSimpleName() );
  }

  /**
   * Returns the layout associated with this appender.
   *
   * @return the layout associated with this appender
   */
  public Layout<E> getLayout() {
    return layout;
  }

  /**
   * Sets the layout to be associated with this appender.
   *
   * @param layout the layout to be associated with this appender
   */
  public void setLayout( Layout<E> layout ) {
    this.layout = layout;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void start() {
    IAgent agent = Agent.getInstance();

    // addInfo reports to Logback's status manager, not to a logger.
    addInfo( "Starting " + ClassicLogbackInterceptionAppender.class.getName() + " for " + agent );

    // The interceptor is fetched before super.start(), so it is already set by the time the
    // appender counts as started and append() can run.
    loggingInterceptor = agent.getLoggingInterceptor();

    super.start();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stop() {
    // This is cleared before stopping. append() checks for null and drops any event that arrives
    // in between.
    loggingInterceptor = null;

    super.stop();
  }

  protected void append( E eventObject ) {
    Thread currentThread = Thread.currentThread();

    // Only events logged on threads where interception was started, such as a thread running a
    // job, are forwarded. All other threads are ignored.
    if ( loggingInterceptor != null && loggingInterceptor.isIntercepting( currentThread ) ) {
      // Assumes the appender is attached to a Logback classic logger, whose events are
      // LoggingEvent instances.
      LoggingEvent loggingEvent = ( LoggingEvent ) eventObject;

      LoggingInterceptorEvent loggingInterceptorEvent = new LoggingInterceptorEvent();
      loggingInterceptorEvent.setPriority( convertLevel2Priority( loggingEvent.getLevel() ) );
      // The message is the layout's rendering, so a layout must be configured. With the pattern
      // %m%n it is the message followed by a line separator.
      loggingInterceptorEvent.setMessage( layout.doLayout( eventObject ) );

      loggingInterceptor.intercept( currentThread, loggingInterceptorEvent );
    }
  }

  /**
   * Converts Logback logging event level to logging interceptor event priority.
   *
   * @param level the logging event level
   * @return the logging interceptor event priority
   */
  protected LoggingInterceptorEventPriority convertLevel2Priority( Level level ) {
    // Levels are compared by equality with the five standard levels. Anything else, such as ALL or
    // OFF, falls through to the default priority.
    if ( level.equals( Level.TRACE ) ) {
      return LoggingInterceptorEventPriority.TRACE;
    }
    if ( level.equals( Level.DEBUG ) ) {
      return LoggingInterceptorEventPriority.DEBUG;
    }
    if ( level.equals( Level.INFO ) ) {
      return LoggingInterceptorEventPriority.INFO;
    }
    if ( level.equals( Level.WARN ) ) {
      return LoggingInterceptorEventPriority.WARN;
    }
    if ( level.equals( Level.ERROR ) ) {
      return LoggingInterceptorEventPriority.ERROR;
    }

    // The warning goes through the status manager rather than a logger, so it does not pass back
    // through appenders.
    addWarn( "Cannot map logging level: " + level + ". Using default logging interceptor event priority: "
        + DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY );

    return DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY;
  }
}
