package com.selnotec.core.agent;

import com.selnotec.domain.model.connection.SchedulerConnection;

import java.util.Map;

/**
 * Takes the notifications of one type that the agent in a managed JVM sends about the scheduler of
 * a connection.
 *
 * @see AgentNotificationCollector
 */
public interface IAgentNotificationHandler
{
  /**
   * Called on the JMX client's notification thread; a runtime exception is logged by the caller.
   *
   * @param connection the connection to the scheduler the notification is about
   * @param data the notification's user data: the event's values by key, JDK types only
   */
  void handleNotification ( SchedulerConnection connection, Map<String, Object> data );
}
