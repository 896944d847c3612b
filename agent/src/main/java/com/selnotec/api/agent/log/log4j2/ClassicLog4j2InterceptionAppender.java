package com.selnotec.api.agent.log.log4j2;

import com.selnotec.agent.Agent;
import com.selnotec.agent.api.IAgent;
import com.selnotec.agent.api.scheduler.common.log.ILoggingInterceptor;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent;
import com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEventPriority;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.PluginAttr;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.helpers.Charsets;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4j2 (version 2.x)  appender that forwards all logging events to {@link ILoggingInterceptor} that is provided by the SelnoTec JVM Agent.
 * To use this appender, you need to:
 * <ol>
 *   <li>Install the SelnoTec JVM Agent</li>
 *   <li>Add this library, along with its compile-time dependencies to your application's build path</li>
 *   <li>Add this appender to your logging configuration</li>
 * </ol>
 */
@org.apache.logging.log4j.core.config.plugins.Plugin(name = "SelnoTecAppender", category = "Core", elementType = "appender", printObject = true)
public class ClassicLog4j2InterceptionAppender<T extends Serializable>
  extends AbstractAppender<T>
{
  // ---- Constants ----

  // Default event priority (INFO), which is used if the log4j logging level
  // cannot be properly mapped to the LoggingInterceptorEventPriority enum class.
  private static final LoggingInterceptorEventPriority DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY = LoggingInterceptorEventPriority.INFO;

  // ---- Members ----

  private ILoggingInterceptor loggingInterceptor;

  // ---- Constructors ----

  protected ClassicLog4j2InterceptionAppender(final String name, final Filter filter, final Layout<T> layout, final boolean handleException)
  {
    // The superclass keeps the layout that append later reads back through getLayout().
    super(name, filter, layout, handleException);

    IAgent agent = Agent.getInstance();
    LOGGER.info("Starting " + ClassicLog4j2InterceptionAppender.class.getName() + " for " + agent);

    this.loggingInterceptor = agent.getLoggingInterceptor();
  }

  /**
   * This method is invoked when configuring SelnoTecAppender using XML.
   *
   * @param name     the name of the appender configuration element.
   * @param suppress whether exceptions are handled by the appender (defaults to true).
   * @param layout   layout element to use in appender.
   * @param filter   filter element to use in appender.
   * @param <T>      the type of the layout.
   * @return Instance of the <code>ClassicLog4j2InterceptionAppender</code>, or null if no name is provided.
   */
  @PluginFactory
  public static <T extends Serializable> ClassicLog4j2InterceptionAppender<T> createAppender(
    @PluginAttr("name") final String name,
    @PluginAttr("suppressExceptions") final String suppress,
    @PluginElement("layout") final Layout<T> layout,
    @PluginElement("filters") final Filter filter)
  {
    Layout<T> resultLayout = layout;

    // Exceptions are handled unless configured otherwise. A missing attribute gives true, and any
    // value other than "true" (ignoring case) gives false; for example, "yes" gives false.
    boolean handleExceptions = suppress == null ? true : Boolean.valueOf(suppress);

    // A missing name is logged, and null is returned instead of an appender.
    if (name == null)
    {
      LOGGER.error("No name provided for SelnoTecAppender appender.");
      return null;
    }

    if (resultLayout == null)
    {
      // Without a configured layout, a PatternLayout built from all-default arguments is used. The
      // cast is unchecked. The layout passes the AbstractStringLayout check in append.
      resultLayout = (Layout<T>) PatternLayout.createLayout(null, null, null, null, null);
    }

    return new ClassicLog4j2InterceptionAppender<T>(name, filter, resultLayout, handleExceptions);
  }

  // ---- Public methods ----

  @Override
  public void append(LogEvent event)
  {
    Thread currentThread = Thread.currentThread();

    if (loggingInterceptor != null && loggingInterceptor.isIntercepting(currentThread))
    {
      LoggingInterceptorEvent loggingInterceptorEvent = new LoggingInterceptorEvent();
      loggingInterceptorEvent.setPriority(convertLevel2Priority(event.getLevel()));

      Layout<T> layout = getLayout();

      // Only string layouts are accepted, because their bytes can be decoded back to text. Any
      // other layout logs an error on every intercepted event, and the event is dropped.
      if (layout instanceof AbstractStringLayout)
      {
        byte[] eventBytes = layout.toByteArray(event);

        // Decoding with the layout's own charset keeps non-ASCII text intact. A different charset
        // would garble it.
        Charset charset = getLayoutCharset((AbstractStringLayout) layout);

        loggingInterceptorEvent.setMessage(new String(eventBytes, charset));
        loggingInterceptor.intercept(currentThread, loggingInterceptorEvent);
      }
      else
      {
        LOGGER.error("Layout in SelnoTecAppender must extend AbstractStringLayout. It is typically PatternLayout.");
      }
    }
  }

  /**
   * Converts the specified log4j level to the corresponding event priority.
   *
   * @param level the log level being converted.
   * @return The LoggingInterceptorEventPriority corresponding to the Log4j level.
   */
  protected LoggingInterceptorEventPriority convertLevel2Priority(final Level level)
  {
    // A null level throws here. Unknown or custom levels fall through to the INFO default, and
    // FATAL is folded into ERROR.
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
      return LoggingInterceptorEventPriority.ERROR;
    }

    LOGGER.warn("Cannot map logging level: " + level + ". Using default logging interceptor event priority: " +
                DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY);

    return DEFAULT_LOGGING_INTERCEPTOR_EVENT_PRIORITY;
  }

  /**
   * Uses reflection to extract the Charset from a string layout.
   * If the layout does not have a charset associated with it a default charset (UTF-8) is returned.
   *
   * @param layout The layout to extract charset information from.
   * @return the layout charset defaulting to UTF-8 if not found.
   */
  protected <L extends AbstractStringLayout> Charset getLayoutCharset(final L layout)
  {
    try
    {
      // The method is looked up reflectively and made accessible, so a getCharset of any
      // visibility is found, whether it is declared on the layout class or on a superclass.
      Method method = getCharsetMethod(layout.getClass());

      if (method != null)
      {
        method.setAccessible(true);

        Object result = method.invoke(layout);

        if (result != null && result instanceof Charset)
        {
          return (Charset) result;
        }
      }
    }
    catch (InvocationTargetException e)
    {
      // Ignore the error and return the default charset.
    }
    catch (IllegalAccessException e)
    {
      // Ignore the error and return the default charset.
    }

    // This default is reached when no getCharset exists, when it returns something other than a
    // Charset, or when invoking it fails.
    return Charsets.getSupportedCharset(Charsets.UTF_8.name());
  }

  /**
   * Finds the getCharset method of the layout.
   * The method may be declared on the class or on one of its superclasses.
   *
   * @param layoutClass the class of the layout
   * @return The method, if found, null if not found.
   */
  private Method getCharsetMethod(Class<?> layoutClass)
  {
    while (layoutClass != null)
    {
      try
      {
        // getDeclaredMethod sees methods of any visibility, but only on that exact class, hence
        // the climb up the hierarchy. The walk ends after Object, whose superclass is null.
        return layoutClass.getDeclaredMethod("getCharset");
      }
      catch (NoSuchMethodException e)
      {
        // Look for the method in the superclass.
        layoutClass = layoutClass.getSuperclass();
      }
    }
    return null;
  }
}
