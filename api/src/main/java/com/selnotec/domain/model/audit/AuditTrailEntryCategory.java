package com.selnotec.domain.model.audit;

/**
 * Categories of the operations recorded in the audit trail.
 */
public enum AuditTrailEntryCategory
{
  /**
   * Logins (successful and failed) and logouts.
   */
  AUTHENTICATION,
  USER,
  GROUP,
  APP_SETTINGS,
  CONNECTION,
  SCHEDULER,
  JOB,
  JOB_GROUP,
  TRIGGER,
  TRIGGER_GROUP,
  CALENDAR,
  JOB_CHAIN
}
