package com.selnotec.domain.model.system.ws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A web service that the application publishes, with its endpoints.
 */
public class Service
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private final List<ServiceEndpoint> endpoint = new ArrayList<> ();

  public Long getId ()
  {
    return id;
  }

  public void setId ( Long id )
  {
    this.id = id;
  }

  /**
   * @return the service name of the WSDL, e.g. QuartzService
   */
  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public List<ServiceEndpoint> getEndpoint ()
  {
    return endpoint;
  }
}
