package com.selnotec.domain.model.scheduler.quartz;

import com.selnotec.domain.model.common.DayTime;
import com.selnotec.domain.model.scheduler.ExecStatus;
import com.selnotec.domain.model.scheduler.NotificationRule;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * A rule that makes a message for each execution of the jobs of a Quartz scheduler (or of one job,
 * or of one trigger) that ends in one of its execution statuses within its daily window. Its JSON
 * form, e.g. {"id": 1, "name": "Failures", "schedulerObjectName": "quartz:type=QuartzScheduler,...",
 * "jobGroupName": "examples", "jobName": "hello", "triggerGroupName": null, "triggerName": null,
 * "enabled": true, "enabledFromTime": "08:00", "enabledToTime": "18:00", "execStatuses": ["ERROR"],
 * "messageChannelProfileId": 2, "recipients": "ops@example.com",
 * "subjectTemplate": "${jobGroupName}.${jobName}: ${execStatus}", "bodyTemplate": "...",
 * "attachResult": false, "attachUserData": false, "attachLog": true, "attachException": true}.
 * <p/>
 * The templates may hold the macros ${ruleName}, ${schedName}, ${schedInstanceId},
 * ${jobGroupName}, ${jobName}, ${jobClassName}, ${triggerGroupName}, ${triggerName},
 * ${execStatus}, ${startedAt}, ${finishedAt}, ${durationMs}, ${result}, ${userData} and
 * ${exception}.
 */
public class QuartzExecNotificationRule
  extends NotificationRule
{
  private static final long serialVersionUID = 1L;

  private String schedulerObjectName;
  private String jobGroupName;
  private String jobName;
  private String triggerGroupName;
  private String triggerName;
  private boolean enabled;
  private DayTime enabledFromTime;
  private DayTime enabledToTime;
  private List<ExecStatus> execStatuses = new ArrayList<> ();
  private Long messageChannelProfileId;
  private String recipients;
  private String subjectTemplate;
  private String bodyTemplate;
  private boolean attachResult;
  private boolean attachUserData;
  private boolean attachLog;
  private boolean attachException;

  /**
   * @return the JMX object name of the scheduler's Quartz MBean
   */
  public String getSchedulerObjectName ()
  {
    return schedulerObjectName;
  }

  public void setSchedulerObjectName ( String schedulerObjectName )
  {
    this.schedulerObjectName = schedulerObjectName;
  }

  /**
   * @return the group of the job the rule is for; null with the job name for the rules of the
   *         whole scheduler or of a trigger
   */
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

  /**
   * @return the group of the trigger the rule is for; null with the trigger name for the rules of
   *         the whole scheduler or of a job
   */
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

  @XmlElement
  public boolean isEnabled ()
  {
    return enabled;
  }

  public void setEnabled ( boolean enabled )
  {
    this.enabled = enabled;
  }

  /**
   * @return the time of day (in the connection's time zone) from which the rule makes messages,
   *         null for midnight
   */
  public DayTime getEnabledFromTime ()
  {
    return enabledFromTime;
  }

  public void setEnabledFromTime ( DayTime enabledFromTime )
  {
    this.enabledFromTime = enabledFromTime;
  }

  /**
   * @return the time of day (in the connection's time zone) to the end of whose minute the rule
   *         makes messages, null for the end of the day
   */
  public DayTime getEnabledToTime ()
  {
    return enabledToTime;
  }

  public void setEnabledToTime ( DayTime enabledToTime )
  {
    this.enabledToTime = enabledToTime;
  }

  /**
   * @return the execution statuses the rule makes messages for, never null
   */
  public List<ExecStatus> getExecStatuses ()
  {
    return execStatuses;
  }

  public void setExecStatuses ( List<ExecStatus> execStatuses )
  {
    this.execStatuses = execStatuses == null ? new ArrayList<ExecStatus> () : execStatuses;
  }

  /**
   * @return the profile of the message channel the messages go through
   */
  public Long getMessageChannelProfileId ()
  {
    return messageChannelProfileId;
  }

  public void setMessageChannelProfileId ( Long messageChannelProfileId )
  {
    this.messageChannelProfileId = messageChannelProfileId;
  }

  /**
   * @return the comma-separated recipients, null for the channels without any
   */
  public String getRecipients ()
  {
    return recipients;
  }

  public void setRecipients ( String recipients )
  {
    this.recipients = recipients;
  }

  public String getSubjectTemplate ()
  {
    return subjectTemplate;
  }

  public void setSubjectTemplate ( String subjectTemplate )
  {
    this.subjectTemplate = subjectTemplate;
  }

  public String getBodyTemplate ()
  {
    return bodyTemplate;
  }

  public void setBodyTemplate ( String bodyTemplate )
  {
    this.bodyTemplate = bodyTemplate;
  }

  /**
   * @return whether the job's result is attached to the messages
   */
  @XmlElement
  public boolean isAttachResult ()
  {
    return attachResult;
  }

  public void setAttachResult ( boolean attachResult )
  {
    this.attachResult = attachResult;
  }

  /**
   * @return whether the execution's user data is attached to the messages
   */
  @XmlElement
  public boolean isAttachUserData ()
  {
    return attachUserData;
  }

  public void setAttachUserData ( boolean attachUserData )
  {
    this.attachUserData = attachUserData;
  }

  /**
   * @return whether the execution's log is attached to the messages
   */
  @XmlElement
  public boolean isAttachLog ()
  {
    return attachLog;
  }

  public void setAttachLog ( boolean attachLog )
  {
    this.attachLog = attachLog;
  }

  /**
   * @return whether the stack trace of the job's exception is attached to the messages
   */
  @XmlElement
  public boolean isAttachException ()
  {
    return attachException;
  }

  public void setAttachException ( boolean attachException )
  {
    this.attachException = attachException;
  }
}
