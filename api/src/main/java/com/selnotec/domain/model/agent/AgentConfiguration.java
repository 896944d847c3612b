package com.selnotec.domain.model.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of the SelnoTec agent.
 */
public class AgentConfiguration
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final List<AgentConfigurationProperty> property = new ArrayList<> ();

  /**
   * @return the properties by name
   */
  public List<AgentConfigurationProperty> getProperty ()
  {
    return property;
  }
}
