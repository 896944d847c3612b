/*
 * Reports whether a logout took place as one flag, false until set; @XmlElement on its is-getter
 * binds the flag for JAXB.
 */
package com.selnotec.domain.model.security;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * The outcome of a logout.
 */
public class LogoutOperationResult
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private boolean loggedOut;

  @XmlElement
  public boolean isLoggedOut ()
  {
    return loggedOut;
  }

  public void setLoggedOut ( boolean loggedOut )
  {
    this.loggedOut = loggedOut;
  }
}
