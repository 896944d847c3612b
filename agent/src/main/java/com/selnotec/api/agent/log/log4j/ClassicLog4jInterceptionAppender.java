package com.selnotec.api.agent.log.log4j;

import com.selnotec.agent.Agent;
import com.selnotec.agent.api.IAgent;
import com.selnotec.agent.api.scheduler.common.log.ILoggingInterceptor;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEventPriority;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j (version 1.x) appender that forwards all logging events to {@link ILoggingInterceptor} that is provided by the SelnoTec JVM Agent.
 * To use this appender, you need to:
 * <ol>
 *   <li>Install the SelnoTec JVM Agent</li>
 *   <li>Add this library, along with its compile-time dependencies (log4j) to your application's build path</li>
 *   <li>Add this appender to your logging configuration</li>
 * </ol>
 */
public class ClassicLog4jInterceptionAppender
  extends AppenderSkeleton
{
  // ---- Constants ----

  /**
   * Default event priority (INFO), used if the log4j logging level
   * cannot be properly mapped to the {@link LoggingInterceptorEventPriority}.
   */
  private static final LoggingInterceptorEventPriority DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY = LoggingInterceptorEventPriority.INFO;

  // ---- Members ----

  private ILoggingInterceptor loggingInterceptor;

  // ---- Constructors ----

  public ClassicLog4jInterceptionAppender()
  {
    setName("SelnoTec-" + ClassicLog4jInterceptionAppender.class.getSimpleName());

    // The agent classes are referenced directly, so construction fails with a linkage error when
    // they are not on the class path.
    IAgent agent = Agent.getInstance();
    this.loggingInterceptor = agent.getLoggingInterceptor();
  }

  // ---- Public methods ----

  @Override
  public void close()
  {
    // After close there is no interceptor, and append silently drops every event.
    loggingInterceptor = null;
  }

  @Override
  public boolean requiresLayout()
  {
    // append formats through getLayout() without a null check, so a layout must be configured.
    return true;
  }

  @Override
  protected void append(LoggingEvent event)
  {
    Thread currentThread = Thread.currentThread();

    // Only events logged on threads the agent is currently intercepting are forwarded. All other
    // events are ignored.
    if (loggingInterceptor != null && loggingInterceptor.isIntercepting(currentThread))
    {
      LoggingInterceptorEvent loggingInterceptorEvent = new LoggingInterceptorEvent();
      loggingInterceptorEvent.setPriority(convertLevel2Priority(event.getLevel()));

      // Format the event message after applying the layout.
      StringBuilder msg = new StringBuilder(getLayout().format(event));

      // If the layout ignores throwable information, make sure that stack trace is also added.
      if (layout.ignoresThrowable())
      {
        // This is null when the event carries no throwable.
        String[] traceLines = event.getThrowableStrRep();
        if (traceLines != null)
        {
          for (String traceLine : traceLines)
          {
            msg.append(traceLine);
            // Each trace line gets its own separator, so the stack trace follows the formatted
            // message line by line.
            msg.append(Layout.LINE_SEP);
          }
        }
      }

      loggingInterceptorEvent.setMessage(msg.toString());
      loggingInterceptor.intercept(currentThread, loggingInterceptorEvent);
    }
  }

  // ---- Protected methods ----

  /**
   * Converts the specified log4j level to the corresponding event priority.
   *
   * @param level the log4j logging level.
   * @return The corresponding logging interceptor event priority or {@link ClassicLog4jInterceptionAppender#DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY} if
   * the specified log4j level could not be mapped to the event priority.
   */
  protected LoggingInterceptorEventPriority convertLevel2Priority(Level level)
  {
    // A null level throws here. Levels such as ALL, OFF or custom ones fall through to the INFO
    // default below.
    if (level.equals(Level.TRACE))
    {
      return LoggingInterceptorEventPriority.TRACE;
    }
    else if (level.equals(Level.DEBUG))
    {
      return LoggingInterceptorEventPriority.DEBUG;
    }
    else if (level.equals(Level.INFO))
    {
      return LoggingInterceptorEventPriority.INFO;
    }
    else if (level.equals(Level.WARN))
    {
      return LoggingInterceptorEventPriority.WARN;
    }
    else if (level.equals(Level.ERROR))
    {
      return LoggingInterceptorEventPriority.ERROR;
    }
    else if (level.equals(Level.FATAL))
    {
      // FATAL is folded into ERROR, the highest priority used here.
      return LoggingInterceptorEventPriority.ERROR;
    }

    LogLog.warn("Cannot map logging level: " + level + ". Using default logging interceptor event priority: " +
                DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY);

    return DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY;
  }
}
