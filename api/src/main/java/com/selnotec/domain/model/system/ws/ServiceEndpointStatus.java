package com.selnotec.domain.model.system.ws;

/**
 * Whether a web-service endpoint of the application answers calls.
 */
public enum ServiceEndpointStatus
{
  STARTED, STOPPED
}
