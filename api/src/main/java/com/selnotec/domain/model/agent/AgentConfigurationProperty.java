/*
 * Holds one name and value pair of the agent's configuration. AgentConfiguration keeps these pairs
 * in its property list, and the setters let a pair be filled field by field.
 */
package com.selnotec.domain.model.agent;

import java.io.Serializable;

/**
 * A configuration property of the SelnoTec agent.
 */
public class AgentConfigurationProperty
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String value;

  /**
   * Leaves name and value null until the setters run.
   */
  public AgentConfigurationProperty ()
  {
  }

  public AgentConfigurationProperty ( String name, String value )
  {
    this.name = name;
    this.value = value;
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public String getValue ()
  {
    return value;
  }

  public void setValue ( String value )
  {
    this.value = value;
  }
}
