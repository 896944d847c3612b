package com.selnotec.domain.model.system.ws;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An endpoint of a web service of the application with its call statistics. Its URLs are templates
 * with the macros ${protocol}, ${host}, ${port}, ${context} and ${version}, expanded against the
 * request that reads them.
 */
public class ServiceEndpoint
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String url;
  private String wsdlUrl;
  private String wsdlPath;
  private ServiceEndpointStatus status;
  private long callCount;
  private long faultCount;
  private Calendar lastCallAt;

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  /**
   * @return the address the endpoint answers at
   */
  public String getUrl ()
  {
    return url;
  }

  public void setUrl ( String url )
  {
    this.url = url;
  }

  /**
   * @return the address of the endpoint's WSDL
   */
  public String getWsdlUrl ()
  {
    return wsdlUrl;
  }

  public void setWsdlUrl ( String wsdlUrl )
  {
    this.wsdlUrl = wsdlUrl;
  }

  /**
   * @return the path and query of the endpoint's WSDL on the server
   */
  public String getWsdlPath ()
  {
    return wsdlPath;
  }

  public void setWsdlPath ( String wsdlPath )
  {
    this.wsdlPath = wsdlPath;
  }

  public ServiceEndpointStatus getStatus ()
  {
    return status;
  }

  public void setStatus ( ServiceEndpointStatus status )
  {
    this.status = status;
  }

  /**
   * @return the calls of operations since the application's start or the last reset of the
   *         statistics
   */
  public long getCallCount ()
  {
    return callCount;
  }

  public void setCallCount ( long callCount )
  {
    this.callCount = callCount;
  }

  /**
   * @return the calls among them that ended in a SOAP fault
   */
  public long getFaultCount ()
  {
    return faultCount;
  }

  public void setFaultCount ( long faultCount )
  {
    this.faultCount = faultCount;
  }

  /**
   * @return when the last of those calls came in, null for none
   */
  public Calendar getLastCallAt ()
  {
    return lastCallAt;
  }

  public void setLastCallAt ( Calendar lastCallAt )
  {
    this.lastCallAt = lastCallAt;
  }
}
