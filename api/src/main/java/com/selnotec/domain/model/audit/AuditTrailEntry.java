package com.selnotec.domain.model.audit;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An operation recorded in the audit trail: who did what to which object, and when.
 */
public class AuditTrailEntry
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private Calendar timestamp;
  private Long userId;
  private String username;
  private AuditTrailEntryCategory category;
  private String operation;
  private String targetObjectId;
  private String targetObjectName;
  private String details;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  public Calendar getTimestamp ()
  {
    return timestamp;
  }

  public void setTimestamp ( Calendar timestamp )
  {
    this.timestamp = timestamp;
  }

  /**
   * @return the id of the user who did the operation, or null if it was done by no known user
   */
  public Long getUserId ()
  {
    return userId;
  }

  public void setUserId ( Long userId )
  {
    this.userId = userId;
  }

  /**
   * @return the username of the user who did the operation (for a failed login, the username tried)
   */
  public String getUsername ()
  {
    return username;
  }

  public void setUsername ( String username )
  {
    this.username = username;
  }

  public AuditTrailEntryCategory getCategory ()
  {
    return category;
  }

  public void setCategory ( AuditTrailEntryCategory category )
  {
    this.category = category;
  }

  /**
   * @return the operation done, e.g. LOGIN, ADD, UPDATE, DELETE
   */
  public String getOperation ()
  {
    return operation;
  }

  public void setOperation ( String operation )
  {
    this.operation = operation;
  }

  public String getTargetObjectId ()
  {
    return targetObjectId;
  }

  public void setTargetObjectId ( String targetObjectId )
  {
    this.targetObjectId = targetObjectId;
  }

  public String getTargetObjectName ()
  {
    return targetObjectName;
  }

  public void setTargetObjectName ( String targetObjectName )
  {
    this.targetObjectName = targetObjectName;
  }

  public String getDetails ()
  {
    return details;
  }

  public void setDetails ( String details )
  {
    this.details = details;
  }
}
