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
   * Returns the default locale of the JVM.
   *
   * @return the default locale of the JVM, e.g. en_US
   */
  String getLocale();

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

  /**
   * Returns the triggers of a Quartz scheduler of this JVM, or those of one job. The trigger maps
   * hold group, name, jobGroup, jobName, description, calendarName, priority, misfireInstruction,
   * startTime, endTime, nextFireTime, previousFireTime, finalFireTime (Long epoch ms or null), state
   * (NONE|NORMAL|PAUSED|COMPLETE|ERROR|BLOCKED), jobDataMap, type (SIMPLE|CRON|CALENDAR_INTERVAL|OTHER)
   * and className; SIMPLE: repeatCount, repeatInterval (Long ms), timesTriggered; CRON:
   * cronExpression, timeZone; CALENDAR_INTERVAL (Quartz 2.x): repeatInterval (Integer),
   * repeatIntervalUnit, timesTriggered.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @param jobGroup the job group, or null for all triggers
   * @param jobName the job name, or null for all triggers
   * @return the trigger maps by group and name
   * @throws IllegalArgumentException if the scheduler is unknown
   * @throws Exception with the message of a Quartz exception
   */
  List<Map<String, Object>> getTriggers( String objectName, String jobGroup, String jobName ) throws Exception;

  /**
   * Returns a trigger of a Quartz scheduler of this JVM.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @param group the trigger group
   * @param name the trigger name
   * @return the trigger map as in {@link #getTriggers(String, String, String)}, or null if absent
   * @throws IllegalArgumentException if the scheduler is unknown
   * @throws Exception with the message of a Quartz exception
   */
  Map<String, Object> getTrigger( String objectName, String group, String name ) throws Exception;

  /**
   * Schedules a new trigger for its existing job, or reschedules the existing trigger of its key.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @param trigger the trigger map as in {@link #getTriggers(String, String, String)}: type, group,
   * name, jobGroup and jobName required; without startTime it starts now, without endTime it does
   * not end; state PAUSED pauses it after scheduling
   * @param replace false to schedule a new trigger, true to reschedule the existing one
   * @throws IllegalArgumentException if the scheduler is unknown
   * @throws Exception if the trigger exists (replace false) or does not (replace true), or with the
   * message of a Quartz exception
   */
  void scheduleTrigger( String objectName, Map<String, Object> trigger, boolean replace ) throws Exception;

  /**
   * Stores a job of a Quartz 2.x scheduler of this JVM in place of the existing one of its key,
   * with the job's current triggers, which the Quartz MBean's addJob refuses for a job that is not
   * durable.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @param jobDetail the job map: group, name, description, jobClass, durability, shouldRecover and
   * jobDataMap (String to String)
   * @throws IllegalArgumentException if the scheduler is unknown
   * @throws ClassNotFoundException if the scheduler does not find the job class
   * @throws Exception with the message of a Quartz exception
   */
  void replaceJob( String objectName, Map<String, Object> jobDetail ) throws Exception;

  /**
   * Returns the next fire times of a trigger from now, its calendar applied.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @param group the trigger group
   * @param name the trigger name
   * @param maxResults the most fire times returned
   * @return the fire times (epoch ms), none if the trigger does not exist or fires no more
   * @throws IllegalArgumentException if the scheduler is unknown
   * @throws Exception with the message of a Quartz exception
   */
  List<Long> getNextFireTimes( String objectName, String group, String name, int maxResults ) throws Exception;

  /**
   * Returns the fire times within a period of the triggers of all jobs or of one job group, calendars
   * applied.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @param jobGroup the job group, or null for all jobs
   * @param from the start of the period (epoch ms), or null for now
   * @param to the end of the period (epoch ms), or null for no end
   * @param maxResults the most executions of each trigger asked for: one more of a trigger is returned
   * when its list is cut
   * @return the executions (jobGroup, jobName, triggerGroup, triggerName, fireTime) by fire time
   * @throws IllegalArgumentException if the scheduler is unknown
   * @throws Exception with the message of a Quartz exception
   */
  List<Map<String, Object>> getPlannedJobExecutions( String objectName, String jobGroup, Long from, Long to, int maxResults )
    throws Exception;

  /**
   * Returns the concrete public org.quartz.Job implementations on the scheduler's class path (the
   * jars and directories of the scheduler's class loaders and the JVM class path).
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @return the job classes (className, location: the jar or directory) by class name
   * @throws IllegalArgumentException if the scheduler is unknown
   * @throws Exception if the class path cannot be read
   */
  List<Map<String, Object>> getAvailableJobClasses( String objectName ) throws Exception;

  /**
   * Returns the thread that runs a job execution.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @param fireInstanceId the fire instance id of the execution
   * @return threadId, threadName, threadState, priority, daemon and stackTrace (one frame a line), or
   * null if no execution of that fire instance id runs
   * @throws IllegalArgumentException if the scheduler is unknown
   */
  Map<String, Object> getJobThreadInfo( String objectName, String fireInstanceId );

  /**
   * Returns the logging events that a running job execution has logged so far, from an index on, for
   * the web application to poll.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @param fireInstanceId the fire instance id of the execution
   * @param fromIndex the index of the first event returned
   * @return events (a list of priority, message and timestamp: Long epoch ms), nextIndex (Integer: the
   * number of events logged so far) and executing (Boolean); executing false, no events and nextIndex
   * fromIndex if no execution of that fire instance id runs
   * @throws IllegalArgumentException if the scheduler is unknown
   */
  Map<String, Object> getExecutingJobLoggingEvents( String objectName, String fireInstanceId, int fromIndex );

  /**
   * Returns the calendars of a Quartz scheduler of this JVM.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @return the calendars (name, type: the simple class name, description, timeZone: ID or null) by
   * name
   * @throws IllegalArgumentException if the scheduler is unknown
   * @throws Exception with the message of a Quartz exception
   */
  List<Map<String, Object>> getCalendars( String objectName ) throws Exception;

  /**
   * Returns what the Quartz MBean does not tell of a scheduler.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @return runningSince, jobCount, triggerCount, jobListeners, triggerListeners (names),
   * schedulerListeners (class names) and classLoaderInfo
   * @throws IllegalArgumentException if the scheduler is unknown
   * @throws Exception with the message of a Quartz exception
   */
  Map<String, Object> getSchedulerInfo( String objectName ) throws Exception;
}
