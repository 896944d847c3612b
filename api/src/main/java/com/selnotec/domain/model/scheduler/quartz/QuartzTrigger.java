package com.selnotec.domain.model.scheduler.quartz;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A trigger of a Quartz scheduler. Its JSON form carries its kind in the property "type": SIMPLE
 * ({@link QuartzSimpleTrigger}), CRON ({@link QuartzCronTrigger}) or CALENDAR_INTERVAL
 * ({@link QuartzCalendarIntervalTrigger}).
 */
@JsonTypeInfo ( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type" )
@JsonSubTypes ( { @JsonSubTypes.Type ( value = QuartzSimpleTrigger.class, name = "SIMPLE" ),
                  @JsonSubTypes.Type ( value = QuartzCronTrigger.class, name = "CRON" ),
                  @JsonSubTypes.Type ( value = QuartzCalendarIntervalTrigger.class, name = "CALENDAR_INTERVAL" ) } )
public abstract class QuartzTrigger
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private QuartzTriggerGroup group;
  private String jobGroupName;
  private String jobName;
  private String description;
  private String calendarName;
  private Integer priority;
  private Integer misfireInstruction;
  private Calendar startTime;
  private Calendar endTime;
  private Calendar nextFireTime;
  private Calendar previousFireTime;
  private Calendar finalFireTime;
  private QuartzTriggerState state;
  private QuartzJobDataMap jobDataMap = new QuartzJobDataMap ();
  private String monitoringUrl;

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public QuartzTriggerGroup getGroup ()
  {
    return group;
  }

  public void setGroup ( QuartzTriggerGroup group )
  {
    this.group = group;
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

  public String getDescription ()
  {
    return description;
  }

  public void setDescription ( String description )
  {
    this.description = description;
  }

  /**
   * @return the name of the scheduler's calendar that excludes fire times, null for none
   */
  public String getCalendarName ()
  {
    return calendarName;
  }

  public void setCalendarName ( String calendarName )
  {
    this.calendarName = calendarName;
  }

  /**
   * @return the priority among triggers firing at the same time; null for Quartz's default (5)
   */
  public Integer getPriority ()
  {
    return priority;
  }

  public void setPriority ( Integer priority )
  {
    this.priority = priority;
  }

  /**
   * @return the Quartz misfire instruction of the trigger's kind; null for the default (0, smart policy)
   */
  public Integer getMisfireInstruction ()
  {
    return misfireInstruction;
  }

  public void setMisfireInstruction ( Integer misfireInstruction )
  {
    this.misfireInstruction = misfireInstruction;
  }

  /**
   * @return when the trigger starts; null for now when it is scheduled
   */
  public Calendar getStartTime ()
  {
    return startTime;
  }

  public void setStartTime ( Calendar startTime )
  {
    this.startTime = startTime;
  }

  /**
   * @return when the trigger ends; null for never
   */
  public Calendar getEndTime ()
  {
    return endTime;
  }

  public void setEndTime ( Calendar endTime )
  {
    this.endTime = endTime;
  }

  public Calendar getNextFireTime ()
  {
    return nextFireTime;
  }

  public void setNextFireTime ( Calendar nextFireTime )
  {
    this.nextFireTime = nextFireTime;
  }

  public Calendar getPreviousFireTime ()
  {
    return previousFireTime;
  }

  public void setPreviousFireTime ( Calendar previousFireTime )
  {
    this.previousFireTime = previousFireTime;
  }

  public Calendar getFinalFireTime ()
  {
    return finalFireTime;
  }

  public void setFinalFireTime ( Calendar finalFireTime )
  {
    this.finalFireTime = finalFireTime;
  }

  /**
   * @return the trigger's state; when scheduling, PAUSED pauses the trigger and null or another
   *         state leaves it as Quartz puts it
   */
  public QuartzTriggerState getState ()
  {
    return state;
  }

  public void setState ( QuartzTriggerState state )
  {
    this.state = state;
  }

  /**
   * @return the trigger's job data map, never null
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
   * @return the URL of the trigger's monitor page, relative to the application's context path;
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
}
