package com.selnotec.core.system.ws;

import com.selnotec.domain.model.system.ws.Service;
import com.selnotec.domain.model.system.ws.ServiceEndpoint;

import java.util.List;

/**
 * The registry of the web services that the application publishes: their endpoints, whether they
 * answer calls and their call statistics. Every object returned is a copy of its own, which the
 * caller may change.
 */
public interface IEndpointRegistryService
{
  /**
   * @return the services with their endpoints, by id
   */
  List<Service> getServices ();

  /**
   * @return the endpoints of the service, empty if there is no service with the id
   */
  List<ServiceEndpoint> getEndpoints ( Long serviceId );

  /**
   * @return the endpoint, null if there is none with the id
   */
  ServiceEndpoint getEndpoint ( Long id );

  /**
   * Publishes the endpoint; nothing happens when it is started.
   *
   * @throws IllegalArgumentException if there is no endpoint with the id
   */
  void startEndpoint ( Long id );

  /**
   * Withdraws the endpoint, which then answers no calls; nothing happens when it is stopped.
   *
   * @throws IllegalArgumentException if there is no endpoint with the id
   */
  void stopEndpoint ( Long id );

  /**
   * Sets the call statistics of the endpoint to zero.
   *
   * @throws IllegalArgumentException if there is no endpoint with the id
   */
  void resetEndpointStatistics ( Long id );
}
