package com.selnotec.domain.model.scheduler.quartz;

import com.selnotec.domain.model.scheduler.Scheduler;
import com.selnotec.domain.model.scheduler.SchedulerType;

/**
 * A Quartz scheduler as its QuartzSchedulerMBean shows it.
 */
public class QuartzScheduler
  extends Scheduler
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String instanceId;
  private String threadPoolClassName;
  private int threadPoolSize;
  private String jobStoreClassName;

  @Override
  public SchedulerType getType ()
  {
    return SchedulerType.QUARTZ;
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public String getInstanceId ()
  {
    return instanceId;
  }

  public void setInstanceId ( String instanceId )
  {
    this.instanceId = instanceId;
  }

  public String getThreadPoolClassName ()
  {
    return threadPoolClassName;
  }

  public void setThreadPoolClassName ( String threadPoolClassName )
  {
    this.threadPoolClassName = threadPoolClassName;
  }

  public int getThreadPoolSize ()
  {
    return threadPoolSize;
  }

  public void setThreadPoolSize ( int threadPoolSize )
  {
    this.threadPoolSize = threadPoolSize;
  }

  public String getJobStoreClassName ()
  {
    return jobStoreClassName;
  }

  public void setJobStoreClassName ( String jobStoreClassName )
  {
    this.jobStoreClassName = jobStoreClassName;
  }
}
