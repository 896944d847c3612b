package com.selnotec.core.scheduler.quartz.history;

import com.selnotec.domain.model.common.TabularDataExportFormat;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.log.LoggingEvent;
import com.selnotec.domain.model.log.LoggingEventsInfo;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecHistory;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecHistoryExportColumn;
import com.selnotec.domain.type.TimePeriod;

import java.io.File;
import java.util.List;

/**
 * The executions of the jobs of managed Quartz schedulers that their agents reported, with their
 * results, user data and log lines, and the log of a job execution that runs now. Every method but
 * the file lookups throws {@link com.selnotec.license.v1_0.LicenseException} unless the licence
 * feature Quartz/ExecutionHistory is on.
 */
public interface IQuartzExecHistoryService
{
  /**
   * @param fetchPeriod the period the executions started in; null for any time. The returned times
   *        are in the time zone of its bounds, else in the JVM's default time zone
   * @param maxFetchSize the most executions returned; null for a default
   * @param filterQuery Lucene classic query over the executions' properties; blank for all
   * @return the executions of the connection's scheduler, newest first
   * @throws IllegalArgumentException for a malformed filter query, caused by the parser's error
   */
  List<QuartzExecHistory> getExecHistoryForScheduler ( SchedulerConnection connection, TimePeriod fetchPeriod,
    Integer maxFetchSize, String filterQuery );

  /**
   * @return the executions of the job, newest first
   * @see #getExecHistoryForScheduler(SchedulerConnection, TimePeriod, Integer, String)
   */
  List<QuartzExecHistory> getExecHistoryForJob ( SchedulerConnection connection, String jobGroupName, String jobName,
    TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery );

  /**
   * @return the executions the trigger fired, newest first
   * @see #getExecHistoryForScheduler(SchedulerConnection, TimePeriod, Integer, String)
   */
  List<QuartzExecHistory> getExecHistoryForTrigger ( SchedulerConnection connection, String triggerGroupName,
    String triggerName, TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery );

  /**
   * @return the result of the connection's execution, null if it has none or there is no such
   *         execution
   */
  String getResult ( SchedulerConnection connection, Long execHistoryId );

  /**
   * @return the user data of the connection's execution, null if it has none or there is no such
   *         execution
   */
  String getUserData ( SchedulerConnection connection, Long execHistoryId );

  /**
   * @return the log lines of the connection's execution in logged order, the times in the JVM's
   *         default time zone; empty if it has none or there is no such execution
   */
  List<LoggingEvent> getLog ( SchedulerConnection connection, Long execHistoryId );

  /**
   * Writes the log of the connection's execution as text to a temporary file.
   *
   * @return the handle of the file for {@link #getLogFileForHandle(String)}
   */
  String saveLog ( SchedulerConnection connection, Long execHistoryId );

  /**
   * @return the file of a log that {@link #saveLog(SchedulerConnection, Long)} or
   *         {@link #saveExecutingJobLog(SchedulerConnection, String)} wrote; it may no longer exist
   * @throws IllegalArgumentException if the handle is none that they give
   */
  File getLogFileForHandle ( String handle );

  /**
   * Writes the executions of the connection's scheduler that started in the period to a temporary
   * file.
   *
   * @param exportColumns the columns in the order written
   * @param exportPeriod the period the executions started in; the times are written in the time
   *        zone of its bounds, else in the JVM's default time zone
   * @param filterQuery Lucene classic query over the executions' properties; blank for all
   * @param applicationUrl the URL of the application that the links to the log, result and user
   *        data start with
   * @return the handle of the file for
   *         {@link #getExportFileForHandle(TabularDataExportFormat, String)}
   * @throws IllegalArgumentException for a malformed filter query, caused by the parser's error
   */
  String exportExecHistoryForScheduler ( SchedulerConnection connection, TabularDataExportFormat exportFormat,
    List<QuartzExecHistoryExportColumn> exportColumns, TimePeriod exportPeriod, String filterQuery,
    String applicationUrl );

  /**
   * Writes the executions of the job to a temporary file.
   *
   * @see #exportExecHistoryForScheduler(SchedulerConnection, TabularDataExportFormat, List, TimePeriod, String,
   *      String)
   */
  String exportExecHistoryForJob ( SchedulerConnection connection, String jobGroupName, String jobName,
    TabularDataExportFormat exportFormat, List<QuartzExecHistoryExportColumn> exportColumns, TimePeriod exportPeriod,
    String filterQuery, String applicationUrl );

  /**
   * Writes the executions the trigger fired to a temporary file.
   *
   * @see #exportExecHistoryForScheduler(SchedulerConnection, TabularDataExportFormat, List, TimePeriod, String,
   *      String)
   */
  String exportExecHistoryForTrigger ( SchedulerConnection connection, String triggerGroupName, String triggerName,
    TabularDataExportFormat exportFormat, List<QuartzExecHistoryExportColumn> exportColumns, TimePeriod exportPeriod,
    String filterQuery, String applicationUrl );

  /**
   * @return the file of an export in that format; it may no longer exist
   * @throws IllegalArgumentException if the handle is none that the exports give
   */
  File getExportFileForHandle ( TabularDataExportFormat exportFormat, String handle );

  /**
   * Reads the log lines that a job execution of the connection's scheduler has logged so far, from
   * its agent.
   *
   * @param jobExecutionId the fire instance id of the execution
   * @param fromIndex the index of the first line returned; null for 0
   * @return the lines from that index on, the times in the JVM's default time zone; no lines and not
   *         executing once the execution has ended
   */
  LoggingEventsInfo getExecutingJobLoggingEvents ( SchedulerConnection connection, String jobExecutionId,
    Integer fromIndex );

  /**
   * Writes the log that a job execution of the connection's scheduler has logged so far as text to
   * a temporary file.
   *
   * @param jobExecutionId the fire instance id of the execution
   * @return the handle of the file for {@link #getLogFileForHandle(String)}
   */
  String saveExecutingJobLog ( SchedulerConnection connection, String jobExecutionId );
}
