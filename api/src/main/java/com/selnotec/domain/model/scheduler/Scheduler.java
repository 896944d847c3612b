package com.selnotec.domain.model.scheduler;

import com.selnotec.domain.model.common.Version;

import java.io.Serializable;

/**
 * A managed scheduler as its MBean shows it: version, status and the object name of the MBean.
 */
public abstract class Scheduler
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Version version;
  private SchedulerStatus status;
  private String objectName;

  public abstract SchedulerType getType ();

  public Version getVersion ()
  {
    return version;
  }

  public void setVersion ( Version version )
  {
    this.version = version;
  }

  public SchedulerStatus getStatus ()
  {
    return status;
  }

  public void setStatus ( SchedulerStatus status )
  {
    this.status = status;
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
}
