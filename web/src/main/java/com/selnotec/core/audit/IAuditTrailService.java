package com.selnotec.core.audit;

import com.selnotec.domain.model.audit.AuditTrailEntry;
import com.selnotec.domain.model.audit.AuditTrailEntryCategory;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzAuditTrailEntry;
import com.selnotec.domain.type.TimePeriod;

import java.util.List;

/**
 * The audit trail: the operations that users did in the application, recorded by the services
 * that do them.
 */
public interface IAuditTrailService
{
  /**
   * @param fetchPeriod the period the entries were recorded in; null for any time
   * @param maxFetchSize the most entries returned; null for a default
   * @param filterQuery Lucene classic query over the entries' properties; blank for all
   * @return the entries, newest first
   * @throws IllegalArgumentException for a malformed filter query, caused by the parser's error
   */
  List<AuditTrailEntry> getAllEntries ( TimePeriod fetchPeriod, Integer maxFetchSize, String filterQuery );

  /**
   * @return the entries of operations done by the user, newest first
   * @see #getAllEntries(TimePeriod, Integer, String)
   */
  List<AuditTrailEntry> getEntriesForUser ( Long userId, TimePeriod fetchPeriod, Integer maxFetchSize,
    String filterQuery );

  /**
   * @return the entries of operations done through the scheduler connection, newest first
   * @see #getAllEntries(TimePeriod, Integer, String)
   */
  List<AuditTrailEntry> getEntriesForSchedulerConnection ( SchedulerConnection connection, TimePeriod fetchPeriod,
    Integer maxFetchSize, String filterQuery );

  /**
   * @param schedulerObjectName object name of the scheduler's MBean
   * @param fetchRelated whether the entries of the job's triggers are fetched too
   * @return the entries of operations on the job, newest first
   * @see #getAllEntries(TimePeriod, Integer, String)
   */
  List<QuartzAuditTrailEntry> getQuartzEntriesForJob ( String schedulerObjectName, String jobGroupName, String jobName,
    TimePeriod fetchPeriod, Integer maxFetchSize, Boolean fetchRelated, String filterQuery );

  /**
   * @param schedulerObjectName object name of the scheduler's MBean
   * @param fetchRelated whether the entries of the trigger's job are fetched too
   * @return the entries of operations on the trigger, newest first
   * @see #getAllEntries(TimePeriod, Integer, String)
   */
  List<QuartzAuditTrailEntry> getQuartzEntriesForTrigger ( String schedulerObjectName, String triggerGroupName,
    String triggerName, TimePeriod fetchPeriod, Integer maxFetchSize, Boolean fetchRelated, String filterQuery );

  /**
   * @param schedulerObjectName object name of the scheduler's MBean
   * @param targetObjectId id of the object as its entries record it
   * @return the entries of operations on the object of the category, newest first
   * @see #getAllEntries(TimePeriod, Integer, String)
   */
  List<QuartzAuditTrailEntry> getQuartzEntriesForTargetObject ( String schedulerObjectName,
    AuditTrailEntryCategory category, String targetObjectId, TimePeriod fetchPeriod, Integer maxFetchSize,
    String filterQuery );

  /**
   * Records an operation done now by the authenticated user of the current request (no user when
   * there is none). A failure to record is logged and does not fail the operation.
   *
   * @param category category of the operation
   * @param operation the operation, e.g. ADD, UPDATE, DELETE
   * @param targetObjectId id of the object operated on, or null
   * @param targetObjectName name of the object operated on, or null
   * @param details further details, or null
   */
  void addEntry ( AuditTrailEntryCategory category, String operation, String targetObjectId, String targetObjectName,
    String details );

  /**
   * Records an operation done now by the given user, for operations done outside an authenticated
   * request (logins and logouts).
   *
   * @param userId id of the user, or null if unknown
   * @param username username of the user (for a failed login, the username tried)
   * @see #addEntry(AuditTrailEntryCategory, String, String, String, String)
   */
  void addEntry ( Long userId, String username, AuditTrailEntryCategory category, String operation,
    String targetObjectId, String targetObjectName, String details );

  /**
   * Records an operation on a Quartz scheduler, done now through the connection by the authenticated
   * user of the current request. The target object is the job ("group.name"), the trigger
   * ("group.name"), the group or the scheduler (its object name), after the category. A failure to
   * record is logged and does not fail the operation.
   *
   * @param jobGroupName group of the job the operation concerns, or null
   * @param jobName name of the job the operation concerns, or null
   * @param triggerGroupName group of the trigger the operation concerns, or null
   * @param triggerName name of the trigger the operation concerns, or null
   * @param details further details, or null
   */
  void addQuartzEntry ( SchedulerConnection connection, AuditTrailEntryCategory category, String operation,
    String jobGroupName, String jobName, String triggerGroupName, String triggerName, String details );
}
