package com.selnotec.domain.model.agent;

import com.selnotec.domain.model.common.TimeZoneDesc;
import com.selnotec.domain.model.common.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The SelnoTec agent in the JVM of a managed scheduler.
 */
public class AgentInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Version version;
  private String edition;
  private String nameAndVersion;
  private String workDir;
  private String classLoaderInfo;
  private String currentThreadContextClassLoaderInfo;
  private String locale;
  private AgentConfiguration configuration;
  private TimeZoneDesc timeZone;
  private final List<TimeZoneDesc> availableTimeZone = new ArrayList<> ();

  public Version getVersion ()
  {
    return version;
  }

  public void setVersion ( Version version )
  {
    this.version = version;
  }

  /**
   * @return the agent's edition, one of the product edition values, e.g. Enterprise
   */
  public String getEdition ()
  {
    return edition;
  }

  public void setEdition ( String edition )
  {
    this.edition = edition;
  }

  public String getNameAndVersion ()
  {
    return nameAndVersion;
  }

  public void setNameAndVersion ( String nameAndVersion )
  {
    this.nameAndVersion = nameAndVersion;
  }

  public String getWorkDir ()
  {
    return workDir;
  }

  public void setWorkDir ( String workDir )
  {
    this.workDir = workDir;
  }

  public String getClassLoaderInfo ()
  {
    return classLoaderInfo;
  }

  public void setClassLoaderInfo ( String classLoaderInfo )
  {
    this.classLoaderInfo = classLoaderInfo;
  }

  public String getCurrentThreadContextClassLoaderInfo ()
  {
    return currentThreadContextClassLoaderInfo;
  }

  public void setCurrentThreadContextClassLoaderInfo ( String currentThreadContextClassLoaderInfo )
  {
    this.currentThreadContextClassLoaderInfo = currentThreadContextClassLoaderInfo;
  }

  public AgentConfiguration getConfiguration ()
  {
    return configuration;
  }

  public void setConfiguration ( AgentConfiguration configuration )
  {
    this.configuration = configuration;
  }

  /**
   * @return the default time zone of the agent's JVM
   */
  public TimeZoneDesc getTimeZone ()
  {
    return timeZone;
  }

  public void setTimeZone ( TimeZoneDesc timeZone )
  {
    this.timeZone = timeZone;
  }

  /**
   * @return the time zones to choose from, by offset
   */
  public List<TimeZoneDesc> getAvailableTimeZone ()
  {
    return availableTimeZone;
  }

  /**
   * @return the default locale of the agent's JVM, e.g. en_US
   */
  public String getLocale ()
  {
    return locale;
  }

  public void setLocale ( String locale )
  {
    this.locale = locale;
  }
}
