package com.selnotec.domain.model.scheduler.quartz.stats;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The execution statistics of one point of a chart: either of the executions started in a part of a
 * period (then the start of that part is set), or of the executions of one job or one trigger in a
 * period (then its group and name are set). Durations are in milliseconds, over the executions with a
 * duration (vetoed executions have none); null if there is none.
 */
public class QuartzExecStatData
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Calendar periodStart;
  private String jobGroupName;
  private String jobName;
  private String triggerGroupName;
  private String triggerName;
  private int successCount;
  private int errorCount;
  private int vetoCount;
  private Long minDuration;
  private Long avgDuration;
  private Long maxDuration;
  private Long totalDuration;

  /**
   * @return the start of the part of the period, null for the statistics of a job or trigger
   */
  public Calendar getPeriodStart ()
  {
    return periodStart;
  }

  public void setPeriodStart ( Calendar periodStart )
  {
    this.periodStart = periodStart;
  }

  public String getJobGroupName ()
  {
    return jobGroupName;
  }

  public void setJobGroupName ( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  public String getJobName ()
  {
    return jobName;
  }

  public void setJobName ( String jobName )
  {
    this.jobName = jobName;
  }

  public String getTriggerGroupName ()
  {
    return triggerGroupName;
  }

  public void setTriggerGroupName ( String triggerGroupName )
  {
    this.triggerGroupName = triggerGroupName;
  }

  public String getTriggerName ()
  {
    return triggerName;
  }

  public void setTriggerName ( String triggerName )
  {
    this.triggerName = triggerName;
  }

  /**
   * @return the number of executions of all statuses
   */
  public int getExecCount ()
  {
    return successCount + errorCount + vetoCount;
  }

  public int getSuccessCount ()
  {
    return successCount;
  }

  public void setSuccessCount ( int successCount )
  {
    this.successCount = successCount;
  }

  public int getErrorCount ()
  {
    return errorCount;
  }

  public void setErrorCount ( int errorCount )
  {
    this.errorCount = errorCount;
  }

  public int getVetoCount ()
  {
    return vetoCount;
  }

  public void setVetoCount ( int vetoCount )
  {
    this.vetoCount = vetoCount;
  }

  public Long getMinDuration ()
  {
    return minDuration;
  }

  public void setMinDuration ( Long minDuration )
  {
    this.minDuration = minDuration;
  }

  public Long getAvgDuration ()
  {
    return avgDuration;
  }

  public void setAvgDuration ( Long avgDuration )
  {
    this.avgDuration = avgDuration;
  }

  public Long getMaxDuration ()
  {
    return maxDuration;
  }

  public void setMaxDuration ( Long maxDuration )
  {
    this.maxDuration = maxDuration;
  }

  public Long getTotalDuration ()
  {
    return totalDuration;
  }

  public void setTotalDuration ( Long totalDuration )
  {
    this.totalDuration = totalDuration;
  }
}
