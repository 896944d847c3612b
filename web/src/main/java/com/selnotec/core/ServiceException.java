package com.selnotec.core;

/**
 * The scheduler was not found at the JMX service: there is no MBean of its object name.
 */
public class ServiceException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ServiceException ( String message )
  {
    super ( message );
  }
}
