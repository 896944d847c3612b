package com.selnotec.domain.model.scheduler.quartz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The planned executions of a time period, by fire time, and whether they are all of the period's.
 */
public class QuartzPlannedJobExecutions
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private List<QuartzPlannedJobExecution> execution = new ArrayList<> ();
  private Boolean complete;

  /**
   * @return the executions, never null
   */
  public List<QuartzPlannedJobExecution> getExecution ()
  {
    return execution;
  }

  public void setExecution ( List<QuartzPlannedJobExecution> execution )
  {
    this.execution = execution;
  }

  /**
   * @return false when the period holds more executions than were asked for
   */
  public Boolean getComplete ()
  {
    return complete;
  }

  public void setComplete ( Boolean complete )
  {
    this.complete = complete;
  }
}
