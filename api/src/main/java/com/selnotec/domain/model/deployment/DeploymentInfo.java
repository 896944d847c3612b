/*
 * Groups five descriptions of the runtime environment into one serializable bean: host, JVM,
 * application server, database and operating system. Each part is held by reference and set on its
 * own through its setter. Nothing is built or filled here, so any part a caller never sets stays
 * null, and readers must check each getter's result before use.
 */
package com.selnotec.domain.model.deployment;

import java.io.Serializable;

/**
 * Where the application runs: host, JVM, application server, database and operating system.
 */
public class DeploymentInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private HostInfo hostInfo;
  private JvmInfo jvmInfo;
  private AppServerInfo appServerInfo;
  private DatabaseInfo databaseInfo;
  private OsInfo osInfo;

  public HostInfo getHostInfo ()
  {
    return hostInfo;
  }

  public void setHostInfo ( HostInfo hostInfo )
  {
    this.hostInfo = hostInfo;
  }

  public JvmInfo getJvmInfo ()
  {
    return jvmInfo;
  }

  public void setJvmInfo ( JvmInfo jvmInfo )
  {
    this.jvmInfo = jvmInfo;
  }

  public AppServerInfo getAppServerInfo ()
  {
    return appServerInfo;
  }

  public void setAppServerInfo ( AppServerInfo appServerInfo )
  {
    this.appServerInfo = appServerInfo;
  }

  public DatabaseInfo getDatabaseInfo ()
  {
    return databaseInfo;
  }

  public void setDatabaseInfo ( DatabaseInfo databaseInfo )
  {
    this.databaseInfo = databaseInfo;
  }

  public OsInfo getOsInfo ()
  {
    return osInfo;
  }

  public void setOsInfo ( OsInfo osInfo )
  {
    this.osInfo = osInfo;
  }
}
