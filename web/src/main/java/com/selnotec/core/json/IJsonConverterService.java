package com.selnotec.core.json;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.core.util.ChartTimePeriodHelper;
import com.selnotec.domain.model.audit.AuditTrailEntry;
import com.selnotec.domain.model.common.ClassDesc;
import com.selnotec.domain.model.config.ApplicationConfigEntry;
import com.selnotec.domain.model.config.ConfigEntry;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.customization.navigation.Tab;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecHistory;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobChain;
import com.selnotec.domain.model.message.Message;
import com.selnotec.domain.model.message.channel.MessageChannelProfile;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecNotificationRule;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecutingJob;
import com.selnotec.domain.model.scheduler.quartz.stats.QuartzExecStatData;
import com.selnotec.domain.model.system.ws.Service;
import com.selnotec.domain.model.system.ws.ServiceEndpoint;
import com.selnotec.domain.type.FixedTimePeriod;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDetail;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobGroup;
import com.selnotec.domain.model.scheduler.quartz.QuartzMisfiredTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzPlannedJobExecution;
import com.selnotec.domain.model.scheduler.quartz.QuartzTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerGroup;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerWithJobDetail;
import com.selnotec.domain.model.security.EffectiveUserPermission;
import com.selnotec.domain.model.security.Group;
import com.selnotec.domain.model.security.GroupStub;
import com.selnotec.domain.model.security.User;
import com.selnotec.domain.model.security.UserStub;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Converts domain objects to the JSON rows sent to the ExtJS client: their JSON bean properties,
 * plus, where a date format is given, a text property {@code <name>Formatted} for every
 * {@code Calendar} property.
 */
public interface IJsonConverterService
{
  /**
   * @param dateFormat format of the timestamps, may be null (no formatted properties)
   */
  JsonDataMap convertUser ( User user, DateFormat dateFormat );

  /**
   * @param dateFormat format of the timestamps, may be null (no formatted properties)
   */
  JsonDataMap convertUserStub ( UserStub userStub, DateFormat dateFormat );

  /**
   * @param dateFormat format of the timestamps, may be null (no formatted properties)
   */
  JsonDataMap convertGroup ( Group group, DateFormat dateFormat );

  /**
   * @param dateFormat format of the timestamps, may be null (no formatted properties)
   */
  JsonDataMap convertGroupStub ( GroupStub groupStub, DateFormat dateFormat );

  JsonDataMap convertEffectiveUserPermission ( EffectiveUserPermission effectiveUserPermission );

  /**
   * @return the settings' values by key
   */
  JsonDataMap convertConfigEntryList ( Collection<ApplicationConfigEntry> entries );

  /**
   * @return the tabs of the navigation panel with their nodes
   */
  List<JsonDataMap> convertTabList ( List<Tab> tabs );

  /**
   * @param dateFormat format of the timestamps, may be null (no formatted properties)
   */
  JsonDataMap convertAuditTrailEntry ( AuditTrailEntry entry, DateFormat dateFormat );

  /**
   * @param dateFormat format of the timestamps, may be null (no formatted properties)
   */
  JsonDataMap convertConnection ( SchedulerConnection connection, DateFormat dateFormat );

  /**
   * @return the entries' values by key
   */
  JsonDataMap convertMasterConfigEntryList ( List<ConfigEntry> entries );

  /**
   * @return the row {value, valueFormatted}
   */
  JsonDataMap convertCalendar ( Calendar calendar, DateFormat dateFormat );

  List<JsonDataMap> convertClassDescList ( List<ClassDesc> classDescs );

  /**
   * The converters of the Quartz objects below add no formatted timestamps for a null date format.
   */
  JsonDataMap convertQuartzJobDetail ( QuartzJobDetail jobDetail, DateFormat dateFormat );

  JsonDataMap convertQuartzJobGroup ( QuartzJobGroup jobGroup );

  JsonDataMap convertQuartzExecutingJob ( QuartzExecutingJob executingJob, DateFormat dateFormat );

  JsonDataMap convertQuartzPlannedJobExecution ( QuartzPlannedJobExecution plannedJobExecution, DateFormat dateFormat );

  JsonDataMap convertQuartzTrigger ( QuartzTrigger trigger, DateFormat dateFormat );

  JsonDataMap convertQuartzTriggerWithJobDetail ( QuartzTriggerWithJobDetail triggerWithJobDetail, DateFormat dateFormat );

  JsonDataMap convertQuartzTriggerGroup ( QuartzTriggerGroup triggerGroup );

  JsonDataMap convertQuartzMisfiredTrigger ( QuartzMisfiredTrigger misfiredTrigger, DateFormat dateFormat );

  JsonDataMap convertQuartzExecHistory ( QuartzExecHistory execHistory, DateFormat dateFormat );

  /**
   * @return the period with its label in the locale
   */
  JsonDataMap convertTimePeriod ( FixedTimePeriod timePeriod, MessageSource messageSource, Locale locale );

  /**
   * @return the chart rows, each with its label: the sub-period, or the job or trigger of a top list
   */
  List<JsonDataMap> convertQuartzExecStatDataList ( List<QuartzExecStatData> dataList,
                                                    ChartTimePeriodHelper chartTimePeriodHelper, DateFormat dateFormat );

  JsonDataMap convertQuartzJobChain ( QuartzJobChain jobChain, DateFormat dateFormat );

  /**
   * @param profile the rule's message channel profile, null if none
   */
  JsonDataMap convertQuartzExecNotificationRule ( QuartzExecNotificationRule rule, MessageChannelProfile profile,
                                                  DateFormat dateFormat );

  JsonDataMap convertMessageChannelProfile ( MessageChannelProfile profile );

  /**
   * @param profile the profile the message is sent through, null if it no longer exists
   * @param creatorName the name of the message's creator, e.g. a notification rule
   */
  JsonDataMap convertMessage ( Message message, MessageChannelProfile profile, String creatorName, int maxErrorCount,
                               DateFormat dateFormat );

  List<JsonDataMap> convertServiceList ( List<Service> services, DateFormat dateFormat );

  List<JsonDataMap> convertServiceEndpointList ( List<ServiceEndpoint> endpoints, DateFormat dateFormat );
}
