package com.selnotec.core.scheduler.quartz.notif;

import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecNotificationRule;

import java.util.List;
import java.util.Set;

/**
 * The execution notification rules of the schedulers of the connections: rules for a whole
 * scheduler (no job and trigger), one job or one trigger, each named uniquely within its scope.
 * Every member needs the licence feature Quartz/ExecutionNotifications and throws
 * {@link com.selnotec.license.v1_0.LicenseException} without it.
 */
public interface IQuartzExecNotificationRuleService
{
  /**
   * @param filterQuery Lucene classic query over the rules' properties; blank for all
   * @return the rules for the whole scheduler of the connection, by name
   * @throws IllegalArgumentException for a malformed filter query, caused by the parser's error
   */
  List<QuartzExecNotificationRule> getNotificationRulesForScheduler ( SchedulerConnection connection,
    String filterQuery );

  /**
   * @return the rules for the job, by name
   * @see #getNotificationRulesForScheduler(SchedulerConnection, String)
   */
  List<QuartzExecNotificationRule> getNotificationRulesForJob ( SchedulerConnection connection, String jobGroupName,
    String jobName, String filterQuery );

  /**
   * @return the rules for the trigger, by name
   * @see #getNotificationRulesForScheduler(SchedulerConnection, String)
   */
  List<QuartzExecNotificationRule> getNotificationRulesForTrigger ( SchedulerConnection connection,
    String triggerGroupName, String triggerName, String filterQuery );

  /**
   * @return the connection's rule, null if it has none of that id
   */
  QuartzExecNotificationRule getNotificationRule ( SchedulerConnection connection, Long notificationRuleId );

  /**
   * @return the connection's rules of the ids that exist
   */
  List<QuartzExecNotificationRule> getNotificationRules ( SchedulerConnection connection,
    Set<Long> notificationRuleIds );

  /**
   * @param jobGroupName with the other keys the scope of the rule: null job and trigger keys for the
   *        whole scheduler
   * @param excludeIds the rules left out of the check, e.g. the one being renamed
   * @return whether no other rule of the connection of that scope has the name
   */
  boolean isNotificationRuleNameUnique ( SchedulerConnection connection, String name, String jobGroupName,
    String jobName, String triggerGroupName, String triggerName, Long[] excludeIds );

  /**
   * @return the id of the new rule of the connection
   */
  Long addNotificationRule ( SchedulerConnection connection, QuartzExecNotificationRule notificationRule );

  /**
   * Updates the connection's rule of the rule's id.
   */
  void updateNotificationRule ( SchedulerConnection connection, QuartzExecNotificationRule notificationRule );

  void deleteNotificationRule ( SchedulerConnection connection, Long notificationRuleId );
}
