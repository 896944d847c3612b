package com.selnotec.core;

import com.selnotec.domain.model.agent.AgentInfo;
import com.selnotec.domain.model.agent.RegisteredSchedulerInfo;
import com.selnotec.domain.model.common.Version;
import com.selnotec.domain.model.jmx.RemoteJmxService;
import com.selnotec.domain.model.scheduler.SchedulerType;

/**
 * The SelnoTec agent in the JVM of managed schedulers, through its MBean at the JMX service. A
 * failure to connect or to call the MBean is a RuntimeException whose cause is the JMX exception.
 */
public interface IAgentService
{
  /**
   * @return whether the agent's MBean is registered at the JMX service
   */
  boolean isAgentDetected ( RemoteJmxService remoteJmxService );

  AgentInfo getAgentInfo ( RemoteJmxService remoteJmxService );

  /**
   * @return whether the agent's version has the product's major and minor version
   */
  boolean isCompatibleAgentVersion ( Version agentVersion );

  /**
   * @return whether the agent's edition is at least the licensed product edition
   */
  boolean isCompatibleAgentEdition ( String agentEdition );

  /**
   * @return the scheduler as the agent knows it; its public API is not detected while its listener has reported no execution
   */
  RegisteredSchedulerInfo getRegisteredSchedulerInfo ( RemoteJmxService remoteJmxService, SchedulerType schedulerType,
    String objectName );
}
