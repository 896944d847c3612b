package com.selnotec.domain.model.scheduler.quartz;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * A job of a Quartz scheduler. Its JSON form, e.g. {"group": {"name": "examples"}, "name": "hello",
 * "description": null, "jobClass": "com.example.HelloJob", "durability": true, "shouldRecover": false,
 * "jobDataMap": {"greeting": "Hello"}}.
 */
public class QuartzJobDetail
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private QuartzJobGroup group;
  private String name;
  private String description;
  private String jobClass;
  private boolean durability;
  private boolean shouldRecover;
  private QuartzJobDataMap jobDataMap = new QuartzJobDataMap ();
  private String monitoringUrl;

  public QuartzJobGroup getGroup ()
  {
    return group;
  }

  public void setGroup ( QuartzJobGroup group )
  {
    this.group = group;
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public String getDescription ()
  {
    return description;
  }

  public void setDescription ( String description )
  {
    this.description = description;
  }

  /**
   * @return the name of the job's class
   */
  public String getJobClass ()
  {
    return jobClass;
  }

  public void setJobClass ( String jobClass )
  {
    this.jobClass = jobClass;
  }

  /**
   * @return whether the job stays stored when no trigger refers to it
   */
  @XmlElement
  public boolean isDurability ()
  {
    return durability;
  }

  public void setDurability ( boolean durability )
  {
    this.durability = durability;
  }

  /**
   * @return whether the job is run again when the scheduler recovers from a crash during its execution
   */
  @XmlElement
  public boolean isShouldRecover ()
  {
    return shouldRecover;
  }

  public void setShouldRecover ( boolean shouldRecover )
  {
    this.shouldRecover = shouldRecover;
  }

  /**
   * @return the job data map, never null
   */
  public QuartzJobDataMap getJobDataMap ()
  {
    return jobDataMap;
  }

  public void setJobDataMap ( QuartzJobDataMap jobDataMap )
  {
    this.jobDataMap = jobDataMap;
  }

  /**
   * @return the URL of the job's monitor page, relative to the application's context path; null
   *         when monitoring is not licensed
   */
  public String getMonitoringUrl ()
  {
    return monitoringUrl;
  }

  public void setMonitoringUrl ( String monitoringUrl )
  {
    this.monitoringUrl = monitoringUrl;
  }
}
