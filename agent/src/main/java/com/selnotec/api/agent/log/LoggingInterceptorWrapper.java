/*
 * Bridges application logging to the SelnoTec agent's logging interceptor without compile-time
 * links to the agent's classes. The static create call finds the agent through the thread context
 * class loader and takes its interceptor. The constructor then resolves the event classes and
 * method handles through the interceptor's own class loader. Both public calls reuse those
 * handles: isIntercepting asks whether a thread is being intercepted, and intercept builds a new
 * event, sets its priority and message, and passes it on. Failures in either call are printed to
 * standard error instead of thrown.
 */
package com.selnotec.api.agent.log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * <p>
 * This class wraps the {@link com.selnotec.agent.api.scheduler.common.log.ILoggingInterceptor} which is part of the public
 * SelnoTec JVM Agent API that is only available at runtime.
 * The agent is looked up through the thread context class loader and the interceptor, as well as the
 * {@link com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent} and its priority, are accessed
 * through reflection using the class loader of the interceptor.
 * </p>
 *
 * <p>
 * A {@link com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent} of specified priority is always used and this
 * class doesn't provide alternative logging interceptor methods that accept {@link com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEventPriority}.
 * </p>
 *
 */
@SuppressWarnings("WeakerAccess")
public class LoggingInterceptorWrapper
{
  // ---- Constants ----

  public static final MessagePriority DEFAULT_MESSAGE_PRIORITY = MessagePriority.INFO;

  /**
   * Loaded by name at runtime; if the context class loader cannot find it, create reports that the
   * agent is not installed.
   */
  private static final String FQCN_AGENT = "com.selnotec.agent.Agent";

  /**
   * Resolved through the interceptor's class loader, so the event types match those in the
   * interceptor's method signatures.
   */
  private static final String FQCN_LOGGING_INTERCEPTOR_EVENT = "com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEvent";
  private static final String FQCN_LOGGING_INTERCEPTOR_EVENT_PRIORITY = "com.selnotec.agent.api.scheduler.common.log.LoggingInterceptorEventPriority";

  // ---- Members ----

  private Object loggingInterceptor;

  /**
   * These fields are set once in the constructor and shared by every later isIntercepting and
   * intercept call.
   */
  private Class<?> loggingInterceptorEventClass;
  private Class<?> loggingInterceptorEventPriorityClass;

  private Method isInterceptingMethod;
  private Method interceptMethod;

  private Method setMessageMethod;
  private Method setPriorityMethod;

  // ---- Constructors ----

  private LoggingInterceptorWrapper(final Object loggingInterceptor)
    throws ClassNotFoundException, NoSuchMethodException
  {
    // This class loader is used for class resolution, therefore it shall be identical to the
    // class loader that is used for the Agent's logging interceptor class resolution.
    ClassLoader loggingInterceptorClassLoader = loggingInterceptor.getClass().getClassLoader();

    this.loggingInterceptor = loggingInterceptor;
    Class<?> loggingInterceptorClass = loggingInterceptor.getClass();

    // Passing true runs the static initializers of both classes as soon as they are loaded.
    this.loggingInterceptorEventClass = Class.forName(FQCN_LOGGING_INTERCEPTOR_EVENT, true, loggingInterceptorClassLoader);
    this.loggingInterceptorEventPriorityClass = Class.forName(FQCN_LOGGING_INTERCEPTOR_EVENT_PRIORITY, true, loggingInterceptorClassLoader);

    // getMethod finds only public methods, including inherited ones. A NoSuchMethodException here
    // propagates to create, which reports it as an unexpected error.
    isInterceptingMethod = loggingInterceptorClass.getMethod("isIntercepting", Thread.class);
    interceptMethod = loggingInterceptorClass.getMethod("intercept", Thread.class, loggingInterceptorEventClass);

    setMessageMethod = loggingInterceptorEventClass.getMethod("setMessage", String.class);
    setPriorityMethod = loggingInterceptorEventClass.getMethod("setPriority", loggingInterceptorEventPriorityClass);
  }

  // ---- Public methods ----

  public static LoggingInterceptorWrapper create()
    throws LoggingInterceptorWrapperException
  {
    try
    {
      Class<?> agentClass = Class.forName(FQCN_AGENT, true, Thread.currentThread().getContextClassLoader());

      Method getInstanceMethod = agentClass.getMethod("getInstance");
      int getInstanceModifiers = getInstanceMethod.getModifiers();

      // invoke(null) below works only for a static method, so the method's modifiers are checked
      // first.
      if (!Modifier.isPublic(getInstanceModifiers) || !Modifier.isStatic(getInstanceModifiers))
      {
        throw new LoggingInterceptorWrapperException("Error initializing " + LoggingInterceptorWrapper.class.getName() + ": SelnoTec JVM Agent method getInstance is not public static.");
      }

      Object agent = getInstanceMethod.invoke(null);
      if (agent == null)
      {
        throw new LoggingInterceptorWrapperException("Error initializing " + LoggingInterceptorWrapper.class.getName() + ": SelnoTec JVM Agent method getInstance returned null.");
      }

      Method getLoggingInterceptorMethod = agentClass.getMethod("getLoggingInterceptor");

      Object loggingInterceptor = getLoggingInterceptorMethod.invoke(agent);
      if (loggingInterceptor == null)
      {
        throw new LoggingInterceptorWrapperException("Error initializing " + LoggingInterceptorWrapper.class.getName() + ": SelnoTec JVM Agent method getLoggingInterceptor returned null.");
      }

      return new LoggingInterceptorWrapper(loggingInterceptor);
    }
    catch (LoggingInterceptorWrapperException e)
    {
      // Rethrown unchanged so the general Exception handler below does not wrap it as an
      // unexpected error.
      throw e;
    }
    catch (ClassNotFoundException e)
    {
      throw new LoggingInterceptorWrapperException("Error initializing " + LoggingInterceptorWrapper.class.getName() + ": SelnoTec JVM Agent is not installed.", e);
    }
    catch (Exception e)
    {
      throw new LoggingInterceptorWrapperException("Error initializing " + LoggingInterceptorWrapper.class.getName() + ": Unexpected error.", e);
    }
  }

  public boolean isIntercepting(Thread thread)
  {
    try
    {
      // The returned Boolean is unboxed. A null result throws NullPointerException, which the
      // catch block turns into false.
      return (Boolean) isInterceptingMethod.invoke(loggingInterceptor, thread);
    }
    catch (Exception e)
    {
      logError("Error invoking isIntercepting(Thread) method on " + loggingInterceptor, e);
      return false;
    }
  }

  public void intercept(Thread thread, MessagePriority priority, String message)
  {
    try
    {
      // Needs an accessible no-argument constructor. Any failure here or in the priority
      // conversion is caught below, and the event is dropped.
      Object loggingEvent = loggingInterceptorEventClass.newInstance();
      setPriorityMethod.invoke(loggingEvent, convertToAgentLoggingEventPriority(priority));
      setMessageMethod.invoke(loggingEvent, message);

      interceptMethod.invoke(loggingInterceptor, thread, loggingEvent);
    }
    catch (Exception e)
    {
      logError("Error invoking intercept(Thread, LoggingEvent) method on " + loggingInterceptor, e);
    }
  }

  // ---- Private methods ----

  private Object convertToAgentLoggingEventPriority(MessagePriority priority)
  {
    // Matches by constant name, so a WARN priority maps to the agent constant named WARN whatever
    // its declaration order. A null priority fails at priority.name().
    for (Object enumValueObj : loggingInterceptorEventPriorityClass.getEnumConstants())
    {
      Enum<?> enumValue = (Enum<?>) enumValueObj;
      if (priority.name().equals(enumValue.name()))
      {
        return enumValueObj;
      }
    }

    // Reached only if the agent's priority enum has no constant with the same name as the given
    // priority.
    throw new IllegalArgumentException(
      "Error converting " +
      MessagePriority.class.getName() +
      " value: " + priority + " to " +
      FQCN_LOGGING_INTERCEPTOR_EVENT_PRIORITY + " value."
    );
  }

  private static void logError(String error)
  {
    logError(error, null);
  }

  private static void logError(String error, Throwable e)
  {
    // Writes directly to standard error, so these errors never pass through the logging chain this
    // wrapper serves.
    System.err.println(error);
    if (e != null)
    {
      e.printStackTrace();
    }
  }

  // ---- Enums ----

  public enum MessagePriority
  {
    /**
     * These names must match the agent's priority constants exactly, because
     * convertToAgentLoggingEventPriority converts by name.
     */
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
  }
}
