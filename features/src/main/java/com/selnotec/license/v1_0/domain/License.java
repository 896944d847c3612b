package com.selnotec.license.v1_0.domain;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A licence key: the root {@code <license>} element. Dates are xs:dateTime.
 */
@XmlRootElement( name = "license" )
@XmlAccessorType( XmlAccessType.FIELD )
public class License
{
  @XmlElement( required = true )
  protected String serialNumber;

  @XmlElement( required = true )
  protected Calendar issueDate;

  protected Calendar expiryDate;

  @XmlElement( required = true )
  protected LicenseType type;

  @XmlElement( required = true )
  protected Party licensee;

  @XmlElement( required = true )
  protected Party issuer;

  @XmlElement( required = true )
  protected Products products;

  /**
   * @return the serial number.
   */
  public String getSerialNumber()
  {
    return serialNumber;
  }

  /**
   * @param serialNumber the serial number.
   */
  public void setSerialNumber( String serialNumber )
  {
    this.serialNumber = serialNumber;
  }

  /**
   * @return the issue date.
   */
  public Calendar getIssueDate()
  {
    return issueDate;
  }

  /**
   * @param issueDate the issue date.
   */
  public void setIssueDate( Calendar issueDate )
  {
    this.issueDate = issueDate;
  }

  /**
   * @return the expiry date, or null if the licence never expires.
   */
  public Calendar getExpiryDate()
  {
    return expiryDate;
  }

  /**
   * @param expiryDate the expiry date, or null for none.
   */
  public void setExpiryDate( Calendar expiryDate )
  {
    this.expiryDate = expiryDate;
  }

  /**
   * @return the licence type.
   */
  public LicenseType getType()
  {
    return type;
  }

  /**
   * @param type the licence type.
   */
  public void setType( LicenseType type )
  {
    this.type = type;
  }

  /**
   * @return the licensee.
   */
  public Party getLicensee()
  {
    return licensee;
  }

  /**
   * @param licensee the licensee.
   */
  public void setLicensee( Party licensee )
  {
    this.licensee = licensee;
  }

  /**
   * @return the issuer.
   */
  public Party getIssuer()
  {
    return issuer;
  }

  /**
   * @param issuer the issuer.
   */
  public void setIssuer( Party issuer )
  {
    this.issuer = issuer;
  }

  /**
   * @return the licensed products.
   */
  public Products getProducts()
  {
    return products;
  }

  /**
   * @param products the licensed products.
   */
  public void setProducts( Products products )
  {
    this.products = products;
  }
}
