package com.selnotec.domain.model.scheduler.quartz;

import com.selnotec.domain.model.common.ClassDesc;
import com.selnotec.domain.model.scheduler.Scheduler;
import com.selnotec.domain.model.scheduler.SchedulerType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A Quartz scheduler as its QuartzSchedulerMBean shows it; the counts, dates, listeners, job classes
 * and class loader as the SelnoTec agent in its JVM shows them (null or empty without the agent).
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
  private String monitoringUrl;
  private String classLoaderInfo;
  private Integer jobCount;
  private Integer triggerCount;
  private Calendar dateInitialized;
  private Calendar dateStarted;
  private Calendar datePaused;
  private Calendar dateStopped;
  private List<String> jobListener = new ArrayList<> ();
  private List<String> triggerListener = new ArrayList<> ();
  private List<String> schedulerListener = new ArrayList<> ();
  private List<ClassDesc> availableJobClass = new ArrayList<> ();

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

  /**
   * @return the URL of the scheduler's monitor page, relative to the application's context path;
   *         null when monitoring is not licensed
   */
  public String getMonitoringUrl ()
  {
    return monitoringUrl;
  }

  public void setMonitoringUrl ( String monitoringUrl )
  {
    this.monitoringUrl = monitoringUrl;
  }

  /**
   * @return the scheduler's class loader (toString)
   */
  public String getClassLoaderInfo ()
  {
    return classLoaderInfo;
  }

  public void setClassLoaderInfo ( String classLoaderInfo )
  {
    this.classLoaderInfo = classLoaderInfo;
  }

  public Integer getJobCount ()
  {
    return jobCount;
  }

  public void setJobCount ( Integer jobCount )
  {
    this.jobCount = jobCount;
  }

  public Integer getTriggerCount ()
  {
    return triggerCount;
  }

  public void setTriggerCount ( Integer triggerCount )
  {
    this.triggerCount = triggerCount;
  }

  public Calendar getDateInitialized ()
  {
    return dateInitialized;
  }

  public void setDateInitialized ( Calendar dateInitialized )
  {
    this.dateInitialized = dateInitialized;
  }

  /**
   * @return since when the scheduler runs (Quartz's runningSince)
   */
  public Calendar getDateStarted ()
  {
    return dateStarted;
  }

  public void setDateStarted ( Calendar dateStarted )
  {
    this.dateStarted = dateStarted;
  }

  public Calendar getDatePaused ()
  {
    return datePaused;
  }

  public void setDatePaused ( Calendar datePaused )
  {
    this.datePaused = datePaused;
  }

  public Calendar getDateStopped ()
  {
    return dateStopped;
  }

  public void setDateStopped ( Calendar dateStopped )
  {
    this.dateStopped = dateStopped;
  }

  /**
   * @return the names of the scheduler's job listeners, never null
   */
  public List<String> getJobListener ()
  {
    return jobListener;
  }

  public void setJobListener ( List<String> jobListener )
  {
    this.jobListener = jobListener;
  }

  /**
   * @return the names of the scheduler's trigger listeners, never null
   */
  public List<String> getTriggerListener ()
  {
    return triggerListener;
  }

  public void setTriggerListener ( List<String> triggerListener )
  {
    this.triggerListener = triggerListener;
  }

  /**
   * @return the class names of the scheduler's scheduler listeners, never null
   */
  public List<String> getSchedulerListener ()
  {
    return schedulerListener;
  }

  public void setSchedulerListener ( List<String> schedulerListener )
  {
    this.schedulerListener = schedulerListener;
  }

  /**
   * @return the job classes on the scheduler's class path, by class name; never null
   */
  public List<ClassDesc> getAvailableJobClass ()
  {
    return availableJobClass;
  }

  public void setAvailableJobClass ( List<ClassDesc> availableJobClass )
  {
    this.availableJobClass = availableJobClass;
  }
}
