package com.selnotec.domain.model.scheduler;

import com.selnotec.domain.model.common.Version;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * The SelnoTec Public API library in the application of a managed scheduler, as the agent saw it.
 */
public class PublicApiInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private boolean detected;
  private boolean loadedCorrectly;
  private boolean compatibleVersion;
  private Version version;
  private String classLoaderInfo;

  /**
   * @return whether the library reported from the scheduler's application
   */
  @XmlElement
  public boolean isDetected ()
  {
    return detected;
  }

  public void setDetected ( boolean detected )
  {
    this.detected = detected;
  }

  /**
   * @return whether the library found the agent's classes through its class loader
   */
  @XmlElement
  public boolean isLoadedCorrectly ()
  {
    return loadedCorrectly;
  }

  public void setLoadedCorrectly ( boolean loadedCorrectly )
  {
    this.loadedCorrectly = loadedCorrectly;
  }

  /**
   * @return whether the library's version has the agent's major and minor version
   */
  @XmlElement
  public boolean isCompatibleVersion ()
  {
    return compatibleVersion;
  }

  public void setCompatibleVersion ( boolean compatibleVersion )
  {
    this.compatibleVersion = compatibleVersion;
  }

  /**
   * @return whether the library is detected, loaded correctly and of a compatible version
   */
  @XmlElement
  public boolean isReady ()
  {
    return detected && loadedCorrectly && compatibleVersion;
  }

  public Version getVersion ()
  {
    return version;
  }

  public void setVersion ( Version version )
  {
    this.version = version;
  }

  /**
   * @return the class loader through which the scheduler's listener sees the library
   */
  public String getClassLoaderInfo ()
  {
    return classLoaderInfo;
  }

  public void setClassLoaderInfo ( String classLoaderInfo )
  {
    this.classLoaderInfo = classLoaderInfo;
  }
}
