package com.selnotec.agent;

import java.util.List;
import java.util.Map;

/**
 * The management interface of the SelnoTec Agent, registered as {@value Agent#OBJECT_NAME} in the
 * platform MBean server of the managed application. Only JDK types cross JMX.
 */
public interface AgentMBean
{
  /**
   * Returns the agent version, e.g. "1.5.0".
   *
   * @return the agent version
   */
  String getVersion();

  /**
   * Returns the agent edition: "Lite", "Standard" or "Enterprise".
   *
   * @return the agent edition
   */
  String getEdition();

  /**
   * Returns the agent name and version, e.g. "SelnoTec Agent 1.5.0".
   *
   * @return the agent name and version
   */
  String getNameAndVersion();

  /**
   * Returns the absolute path of the agent's work dir.
   *
   * @return the absolute path of the agent's work dir
   */
  String getWorkDir();

  /**
   * Returns the class loader of the agent class.
   *
   * @return the class loader of the agent class as a string
   */
  String getClassLoaderInfo();

  /**
   * Returns the context class loader of the thread calling this method.
   *
   * @return the context class loader as a string
   */
  String getCurrentThreadContextClassLoaderInfo();

  /**
   * Returns the ID of the default time zone of the JVM.
   *
   * @return the ID of the default time zone of the JVM
   */
  String getTimeZoneId();

  /**
   * Returns the agent configuration properties.
   *
   * @return the agent configuration properties, sorted by name
   */
  Map<String, String> getConfiguration();

  /**
   * Returns the schedulers whose job listener has reported an execution.
   *
   * @return one map per scheduler (schedulerType, objectName, schedulerName, schedulerInstanceId,
   * schedulerVersion, apiVersion, apiLoadedCorrectly)
   */
  List<Map<String, Object>> getRegisteredSchedulers();

  /**
   * Returns the registered scheduler of the given type and object name.
   *
   * @param schedulerType the scheduler type, e.g. "QUARTZ"
   * @param objectName the object name of the MBean wrapping the scheduler
   * @return the scheduler's map as in {@link #getRegisteredSchedulers()}, or null if it is not registered
   */
  Map<String, Object> getRegisteredSchedulerInfo( String schedulerType, String objectName );
}
