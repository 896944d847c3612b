package com.selnotec.domain.model.scheduler.quartz;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * A trigger group of a Quartz scheduler.
 */
public class QuartzTriggerGroup
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private boolean paused;

  public QuartzTriggerGroup ()
  {
  }

  public QuartzTriggerGroup ( String name, boolean paused )
  {
    this.name = name;
    this.paused = paused;
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  /**
   * @return whether the group is among the scheduler's paused trigger groups
   */
  @XmlElement
  public boolean isPaused ()
  {
    return paused;
  }

  public void setPaused ( boolean paused )
  {
    this.paused = paused;
  }
}
