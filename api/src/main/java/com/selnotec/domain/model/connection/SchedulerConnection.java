package com.selnotec.domain.model.connection;

import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.SchedulerType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A connection to a managed scheduler: the JMX service of its JVM, the object name of the
 * scheduler's MBean there and the connection's configuration values (e.g. timeZone) by key.
 */
public class SchedulerConnection
  extends Connection
{
  private static final long serialVersionUID = 1L;

  private RemoteJmxService remoteJmxService;
  private SchedulerType schedulerType;
  private String schedulerObjectName;
  private Map<String, String> config = new LinkedHashMap<> ();

  public RemoteJmxService getRemoteJmxService ()
  {
    return remoteJmxService;
  }

  public void setRemoteJmxService ( RemoteJmxService remoteJmxService )
  {
    this.remoteJmxService = remoteJmxService;
  }

  public SchedulerType getSchedulerType ()
  {
    return schedulerType;
  }

  public void setSchedulerType ( SchedulerType schedulerType )
  {
    this.schedulerType = schedulerType;
  }

  public String getSchedulerObjectName ()
  {
    return schedulerObjectName;
  }

  public void setSchedulerObjectName ( String schedulerObjectName )
  {
    this.schedulerObjectName = schedulerObjectName;
  }

  public Map<String, String> getConfig ()
  {
    return config;
  }

  public void setConfig ( Map<String, String> config )
  {
    this.config = config;
  }
}
