package com.selnotec.core.scheduler.quartz;

import com.selnotec.domain.model.common.ClassDesc;
import com.selnotec.domain.model.common.jvm.ThreadInfo;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.jmx.JmxProtocol;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.ExecType;
import com.selnotec.domain.model.scheduler.quartz.QuartzCalendar;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecutingJob;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDataMap;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDetail;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobGroup;
import com.selnotec.domain.model.scheduler.quartz.QuartzPlannedJobExecutions;
import com.selnotec.domain.model.scheduler.quartz.QuartzScheduler;
import com.selnotec.domain.model.scheduler.quartz.QuartzTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerGroup;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerWithJobDetail;
import com.selnotec.domain.type.TimePeriod;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The jobs, triggers, groups and calendars of a managed Quartz scheduler (1.8 or 2.x): the basic
 * operations through the scheduler's QuartzSchedulerMBean, trigger details and changes, fire times,
 * job classes, thread info, calendars and scheduler details through the SelnoTec agent's MBean in
 * the scheduler's JVM. A failure to connect or to call an MBean is a RuntimeException whose cause
 * chain ends in the remote exception (for a Quartz exception: a java.lang.Exception with its
 * message). Times are Calendars in the given time zone, or the JVM's default time zone for the
 * forms without one. Group and name arguments are taken as they are (not trimmed). A filter query is
 * Lucene classic query syntax over the JSON properties of each result; a malformed one throws
 * IllegalArgumentException caused by the parser's error. Monitoring URLs are set when the licence
 * feature Quartz/PollMonitoring is on.
 */
public interface IQuartzSchedulerService
{
  /**
   * @return the scheduler with its MBean's attributes and, when the agent is in its JVM, its counts,
   *         start date, listeners, job classes and class loader
   * @throws com.selnotec.core.ServiceException when the JMX service has no MBean of the
   *         connection's object name
   */
  QuartzScheduler getScheduler ( SchedulerConnection connection );

  /**
   * @return the protocol of the JMX service, from its URL when it has none of its own
   */
  JmxProtocol getJmxProtocol ( RemoteJmxService remoteJmxService );

  String getJmxHost ( RemoteJmxService remoteJmxService );

  Integer getJmxPort ( RemoteJmxService remoteJmxService );

  String getJmxServiceUrl ( RemoteJmxService remoteJmxService );

  /**
   * @param jobGroupName null for all groups
   * @param filterQuery null or blank for all jobs
   * @return the jobs, by group and name
   */
  List<QuartzJobDetail> getJobDetails ( SchedulerConnection connection, String jobGroupName, String filterQuery );

  /**
   * @return the job, null when the scheduler has none of that group and name
   */
  QuartzJobDetail getJobDetail ( SchedulerConnection connection, String jobGroupName, String jobName );

  /**
   * Stores a new job. Quartz refuses a job that is not durable, since it has no trigger yet.
   *
   * @throws com.selnotec.license.v1_0.LicenseException when the scheduler has as many jobs as the
   *         licence feature Quartz/MaxJobsPerScheduler allows
   * @throws RuntimeException caused by java.lang.ClassNotFoundException when the scheduler does not
   *         find the job class
   */
  void addJob ( SchedulerConnection connection, QuartzJobDetail jobDetail );

  /**
   * Replaces the stored job of the same group and name.
   *
   * @throws RuntimeException caused by java.lang.ClassNotFoundException when the scheduler does not
   *         find the job class
   */
  void updateJob ( SchedulerConnection connection, QuartzJobDetail jobDetail );

  /**
   * Deletes the job and its triggers.
   */
  void deleteJob ( SchedulerConnection connection, String jobGroupName, String jobName );

  /**
   * Runs the job now. The execution's job data map holds the given one and the execution type under
   * {@link QuartzJobDataMap#EXEC_TYPE}.
   *
   * @param jobDataMap null for none
   */
  void triggerJob ( SchedulerConnection connection, ExecType execType, String jobGroupName, String jobName,
    QuartzJobDataMap jobDataMap );

  /**
   * Interrupts an execution (Quartz 2.1.1 and later).
   *
   * @param jobExecutionId the execution's fire instance id
   * @return false when no execution of that id runs
   * @throws RuntimeException caused by a java.lang.Exception whose message says so when the job is
   *         not interruptible or its interrupt failed
   * @throws UnsupportedOperationException for Quartz 1.x
   */
  boolean interruptJob ( SchedulerConnection connection, String jobExecutionId );

  /**
   * @param jobGroupName null for all groups
   * @return the executions running now, with their jobs and triggers (a trigger removed since it
   *         fired is given as a simple trigger with what the execution knows of it)
   */
  List<QuartzExecutingJob> getCurrentlyExecutingJobs ( SchedulerConnection connection, String jobGroupName,
    Locale locale );

  /**
   * @param jobExecutionId the execution's fire instance id
   * @return the thread running the execution, null when no execution of that id runs
   */
  ThreadInfo getCurrentlyExecutingJobThreadInfo ( SchedulerConnection connection, String jobExecutionId );

  /**
   * @param jobGroupName null for all groups
   * @param timePeriod the period of the fire times; an open bound is passed on as null
   * @param maxResults the most executions to fetch; the filter query is applied to those
   * @return the fire times of the period, their calendars applied, by fire time
   * @throws com.selnotec.license.v1_0.LicenseException when the licence feature
   *         Quartz/PlannedJobExecutions is off
   */
  QuartzPlannedJobExecutions getPlannedJobExecutions ( SchedulerConnection connection, String jobGroupName,
    String filterQuery, TimePeriod timePeriod, Integer maxResults, Locale locale );

  /**
   * @return the next fire times of all the job's triggers from now, their calendars applied, in
   *         order; at most maxResults
   */
  List<Calendar> getJobNextFireTimes ( SchedulerConnection connection, String jobGroupName, String jobName,
    Integer maxResults );

  /**
   * @return the job classes on the scheduler's class path, by class name
   */
  List<ClassDesc> getAvailableJobClasses ( SchedulerConnection connection );

  /**
   * @return the job groups, by name
   */
  List<QuartzJobGroup> getJobGroups ( SchedulerConnection connection );

  void pauseJobGroup ( SchedulerConnection connection, String jobGroupName );

  void resumeJobGroup ( SchedulerConnection connection, String jobGroupName );

  /**
   * @return the trigger groups, by name
   */
  List<QuartzTriggerGroup> getTriggerGroups ( SchedulerConnection connection );

  /**
   * @return the groups of the job's triggers, by name
   */
  List<QuartzTriggerGroup> getTriggerGroupsOfJob ( SchedulerConnection connection, String jobGroupName,
    String jobName );

  void pauseTriggerGroup ( SchedulerConnection connection, String triggerGroupName );

  void resumeTriggerGroup ( SchedulerConnection connection, String triggerGroupName );

  /**
   * @param triggerGroupName null for all groups
   * @param filterQuery null or blank for all triggers
   * @return the triggers with their jobs, by group and name; triggers of other kinds than simple,
   *         cron and calendar interval are left out
   */
  List<QuartzTriggerWithJobDetail> getTriggersWithJobDetail ( SchedulerConnection connection,
    String triggerGroupName, String filterQuery, Locale locale );

  /**
   * @return the job's triggers, by group and name; triggers of other kinds than simple, cron and
   *         calendar interval are left out
   */
  List<QuartzTrigger> getTriggersOfJob ( SchedulerConnection connection, String jobGroupName, String jobName,
    String filterQuery, Locale locale );

  /**
   * @return the trigger, null when the scheduler has none of that group and name or it is of
   *         another kind than simple, cron and calendar interval
   */
  QuartzTrigger getTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName,
    Locale locale );

  /**
   * Schedules a new trigger for its existing job; paused when its state is PAUSED.
   *
   * @throws com.selnotec.license.v1_0.LicenseException when the job has as many triggers as the
   *         licence feature Quartz/MaxTriggersPerJob allows
   */
  void addTrigger ( SchedulerConnection connection, QuartzTrigger trigger );

  /**
   * Replaces the stored trigger of the same group and name; paused when its state is PAUSED.
   */
  void updateTrigger ( SchedulerConnection connection, QuartzTrigger trigger );

  /**
   * Removes the trigger; Quartz deletes its job too when that is not durable and has no other trigger.
   */
  void deleteTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName );

  void pauseTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName );

  void resumeTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName );

  /**
   * @param maxResults null for 10
   * @return the next fire times of the stored trigger from now, its calendar applied
   */
  List<Calendar> getTriggerNextFireTimes ( SchedulerConnection connection, String triggerGroupName,
    String triggerName, Integer maxResults );

  /**
   * Computes the next fire times of a trigger that is not stored, from now, without the scheduler:
   * its calendar is not applied, and a cron trigger without a time zone is read in the default time
   * zone of this JVM.
   *
   * @param maxResults null for 10
   * @throws IllegalArgumentException for a trigger Quartz refuses, e.g. a malformed cron
   *         expression, caused by Quartz's error
   */
  List<Calendar> getTriggerNextFireTimes ( SchedulerConnection connection, QuartzTrigger trigger,
    Integer maxResults );

  /**
   * @return the scheduler's calendars, by name
   */
  List<QuartzCalendar> getCalendars ( SchedulerConnection connection );
}
