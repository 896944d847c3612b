package com.selnotec.license.v1_0.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Licensee or issuer of a licence: {@code <name/>}, {@code <email/>} and {@code <web/>} elements.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class Party
{
  protected String name;

  protected String email;

  protected String web;

  /**
   * @return the name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name the name.
   */
  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * @return the e-mail address.
   */
  public String getEmail()
  {
    return email;
  }

  /**
   * @param email the e-mail address.
   */
  public void setEmail( String email )
  {
    this.email = email;
  }

  /**
   * @return the web address.
   */
  public String getWeb()
  {
    return web;
  }

  /**
   * @param web the web address.
   */
  public void setWeb( String web )
  {
    this.web = web;
  }
}
