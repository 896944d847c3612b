/*
 * Describes one scheduler the agent reports: its type, the object name of its MBean, its name,
 * instance ID and version, and its PublicApiInfo. Every field starts null and is set only through
 * its setter, with no check or conversion. A reader must therefore allow for any of them to be
 * missing.
 */
package com.selnotec.domain.model.agent;

import com.selnotec.domain.model.scheduler.PublicApiInfo;
import com.selnotec.domain.model.scheduler.SchedulerType;

import java.io.Serializable;

/**
 * A scheduler that the SelnoTec agent knows from the job executions its listener reported.
 */
public class RegisteredSchedulerInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private SchedulerType schedulerType;
  /**
   * Stored as plain text rather than a JMX ObjectName, so its syntax is not checked here.
   */
  private String objectName;
  private String schedulerName;
  private String schedulerInstanceId;
  /**
   * Kept as the scheduler's own text rather than parsed into a Version, so a form with a suffix
   * after the numbers is kept as it is.
   */
  private String schedulerVersion;
  private PublicApiInfo publicApiInfo;

  public SchedulerType getSchedulerType ()
  {
    return schedulerType;
  }

  public void setSchedulerType ( SchedulerType schedulerType )
  {
    this.schedulerType = schedulerType;
  }

  /**
   * @return the object name of the scheduler's MBean
   */
  public String getObjectName ()
  {
    return objectName;
  }

  public void setObjectName ( String objectName )
  {
    this.objectName = objectName;
  }

  public String getSchedulerName ()
  {
    return schedulerName;
  }

  public void setSchedulerName ( String schedulerName )
  {
    this.schedulerName = schedulerName;
  }

  public String getSchedulerInstanceId ()
  {
    return schedulerInstanceId;
  }

  public void setSchedulerInstanceId ( String schedulerInstanceId )
  {
    this.schedulerInstanceId = schedulerInstanceId;
  }

  /**
   * @return the scheduler's version as the scheduler tells it, e.g. 2.1.7
   */
  public String getSchedulerVersion ()
  {
    return schedulerVersion;
  }

  public void setSchedulerVersion ( String schedulerVersion )
  {
    this.schedulerVersion = schedulerVersion;
  }

  public PublicApiInfo getPublicApiInfo ()
  {
    return publicApiInfo;
  }

  public void setPublicApiInfo ( PublicApiInfo publicApiInfo )
  {
    this.publicApiInfo = publicApiInfo;
  }
}
