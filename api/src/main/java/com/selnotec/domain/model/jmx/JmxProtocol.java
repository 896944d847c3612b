package com.selnotec.domain.model.jmx;

/**
 * The JMX connector protocols of a remote JMX service.
 */
public enum JmxProtocol
{
  RMI, JMXMP, REMOTING_JMX
}
