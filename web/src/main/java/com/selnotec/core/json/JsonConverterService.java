/*
 * Converts domain objects to JsonDataMap rows for the client and keeps no state of its own; every
 * helper is static. Most converters call convertBean, which serializes the object with
 * SelnoTecJsonSerializer and reads the result back as a JsonDataMap, so a row holds what that
 * serializer writes. When a date format is given, convertBean then reads the object's Calendar
 * getters through JavaBeans introspection and adds formatted text for each non-null one. Some
 * converters add keys after that step, such as labels, profile names and counts. The config
 * converters instead map each entry's key straight to its value.
 */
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

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * {@link IJsonConverterService} and {@link IJsonDataMapConverterService} that map the objects
 * through the {@link SelnoTecJsonSerializer}.
 */
public class JsonConverterService
  implements IJsonConverterService, IJsonDataMapConverterService
{
  @Override
  public JsonDataMap convertUser ( User user, DateFormat dateFormat )
  {
    // The date format decides whether formatted timestamp properties are added; null adds none.
    return convertBean ( user, dateFormat );
  }

  @Override
  public JsonDataMap convertUserStub ( UserStub userStub, DateFormat dateFormat )
  {
    return convertBean ( userStub, dateFormat );
  }

  @Override
  public JsonDataMap convertGroup ( Group group, DateFormat dateFormat )
  {
    return convertBean ( group, dateFormat );
  }

  @Override
  public JsonDataMap convertGroupStub ( GroupStub groupStub, DateFormat dateFormat )
  {
    return convertBean ( groupStub, dateFormat );
  }

  @Override
  public JsonDataMap convertEffectiveUserPermission ( EffectiveUserPermission effectiveUserPermission )
  {
    // Passing null means that no formatted timestamps are added, even if the bean has Calendar
    // properties.
    return convertBean ( effectiveUserPermission, null );
  }

  @Override
  public JsonDataMap convertConfigEntryList ( Collection<ApplicationConfigEntry> entries )
  {
    // Both config list converters share convertConfigEntries, so application settings and plain
    // config entries produce the same key-to-value form.
    return convertConfigEntries ( entries );
  }

  @Override
  public JsonDataMap convertConfigEntries ( Collection<? extends ConfigEntry> entries )
  {
    // Values are put as they are, without the serializer round-trip. An empty collection gives an
    // empty map, and a repeated key keeps the value put last.
    JsonDataMap jsEntries = new JsonDataMap ();
    for ( ConfigEntry entry : entries )
    {
      jsEntries.put ( entry.getKey (), entry.getValue () );
    }
    return jsEntries;
  }

  @Override
  public JsonDataMap convertConnection ( SchedulerConnection connection, DateFormat dateFormat )
  {
    return convertBean ( connection, dateFormat );
  }

  @Override
  public JsonDataMap convertMasterConfigEntryList ( List<ConfigEntry> entries )
  {
    return convertConfigEntries ( entries );
  }

  @Override
  public List<JsonDataMap> convertTabList ( List<Tab> tabs )
  {
    // Tabs are converted without a date format, so no formatted properties are added.
    return convertBeans ( tabs, null );
  }

  @Override
  public JsonDataMap convertAuditTrailEntry ( AuditTrailEntry entry, DateFormat dateFormat )
  {
    return convertBean ( entry, dateFormat );
  }

  @Override
  public JsonDataMap convertCalendar ( Calendar calendar, DateFormat dateFormat )
  {
    JsonDataMap jsCalendar = new JsonDataMap ();
    // The Calendar itself is stored as the value. Unlike the bean converters, this method needs a
    // non-null date format, because format is called on it directly.
    jsCalendar.put ( "value", calendar );
    jsCalendar.put ( "valueFormatted", dateFormat.format ( calendar.getTime () ) );
    return jsCalendar;
  }

  @Override
  public List<JsonDataMap> convertClassDescList ( List<ClassDesc> classDescs )
  {
    return convertBeans ( classDescs, null );
  }

  @Override
  public JsonDataMap convertQuartzJobDetail ( QuartzJobDetail jobDetail, DateFormat dateFormat )
  {
    return convertBean ( jobDetail, dateFormat );
  }

  @Override
  public JsonDataMap convertQuartzJobGroup ( QuartzJobGroup jobGroup )
  {
    // Job groups get no date format, so no formatted timestamps are added.
    return convertBean ( jobGroup, null );
  }

  @Override
  public JsonDataMap convertQuartzExecutingJob ( QuartzExecutingJob executingJob, DateFormat dateFormat )
  {
    return convertBean ( executingJob, dateFormat );
  }

  @Override
  public JsonDataMap convertQuartzPlannedJobExecution ( QuartzPlannedJobExecution plannedJobExecution,
                                                        DateFormat dateFormat )
  {
    return convertBean ( plannedJobExecution, dateFormat );
  }

  @Override
  public JsonDataMap convertQuartzTrigger ( QuartzTrigger trigger, DateFormat dateFormat )
  {
    return convertBean ( trigger, dateFormat );
  }

  @Override
  public JsonDataMap convertQuartzTriggerWithJobDetail ( QuartzTriggerWithJobDetail triggerWithJobDetail,
                                                         DateFormat dateFormat )
  {
    return convertBean ( triggerWithJobDetail, dateFormat );
  }

  @Override
  public JsonDataMap convertQuartzTriggerGroup ( QuartzTriggerGroup triggerGroup )
  {
    // Trigger groups are converted like job groups, with no formatted timestamps.
    return convertBean ( triggerGroup, null );
  }

  @Override
  public JsonDataMap convertQuartzMisfiredTrigger ( QuartzMisfiredTrigger misfiredTrigger, DateFormat dateFormat )
  {
    return convertBean ( misfiredTrigger, dateFormat );
  }

  @Override
  public JsonDataMap convertQuartzExecHistory ( QuartzExecHistory execHistory, DateFormat dateFormat )
  {
    return convertBean ( execHistory, dateFormat );
  }

  @Override
  public JsonDataMap convertTimePeriod ( FixedTimePeriod timePeriod, MessageSource messageSource, Locale locale )
  {
    // The label is added after the bean round-trip. Its ChartTimePeriodHelper is built from the
    // period's own length and the given locale.
    JsonDataMap jsTimePeriod = convertBean ( timePeriod, null );
    jsTimePeriod.put ( "label", ChartTimePeriodHelper.create ( timePeriod.getLength (), locale, messageSource )
      .getPeriodLabel ( timePeriod ) );
    return jsTimePeriod;
  }

  @Override
  public List<JsonDataMap> convertQuartzExecStatDataList ( List<QuartzExecStatData> dataList,
                                                           ChartTimePeriodHelper chartTimePeriodHelper,
                                                           DateFormat dateFormat )
  {
    // Each input item produces one row, and the rows keep the input order.
    List<JsonDataMap> jsDataList = new ArrayList<> ( dataList.size () );
    for ( QuartzExecStatData data : dataList )
    {
      JsonDataMap jsData = convertBean ( data, dateFormat );
      // The label is chosen by the first non-null key. A period start gives the helper's
      // sub-period label, for time-series rows. Otherwise a job name gives "group.job", so group
      // "G" and job "j" give "G.j". Otherwise the row is labelled "group.trigger" from the trigger
      // names, and a null name is concatenated as the text "null".
      if ( data.getPeriodStart () != null )
      {
        jsData.put ( "label", chartTimePeriodHelper.getSubPeriodLabel ( data.getPeriodStart () ) );
      }
      else if ( data.getJobName () != null )
      {
        jsData.put ( "label", data.getJobGroupName () + "." + data.getJobName () );
      }
      else
      {
        jsData.put ( "label", data.getTriggerGroupName () + "." + data.getTriggerName () );
      }
      jsDataList.add ( jsData );
    }
    return jsDataList;
  }

  @Override
  public JsonDataMap convertQuartzJobChain ( QuartzJobChain jobChain, DateFormat dateFormat )
  {
    return convertBean ( jobChain, dateFormat );
  }

  @Override
  public JsonDataMap convertQuartzExecNotificationRule ( QuartzExecNotificationRule rule, MessageChannelProfile profile,
                                                         DateFormat dateFormat )
  {
    JsonDataMap jsRule = convertBean ( rule, dateFormat );
    // The key is always present and holds null when the rule has no profile.
    jsRule.put ( "messageChannelProfileName", profile == null ? null : profile.getName () );
    return jsRule;
  }

  @Override
  public JsonDataMap convertMessageChannelProfile ( MessageChannelProfile profile )
  {
    return convertBean ( profile, null );
  }

  @Override
  public JsonDataMap convertMessage ( Message message, MessageChannelProfile profile, String creatorName,
                                      int maxErrorCount, DateFormat dateFormat )
  {
    JsonDataMap jsMessage = convertBean ( message, dateFormat );
    // The profile keys are null when the profile no longer exists, while the creator name and
    // error limit are always added.
    jsMessage.put ( "channelProfileName", profile == null ? null : profile.getName () );
    jsMessage.put ( "channel", profile == null ? null : profile.getChannel () );
    jsMessage.put ( "creatorName", creatorName );
    jsMessage.put ( "maxErrorCount", maxErrorCount );
    return jsMessage;
  }

  @Override
  public List<JsonDataMap> convertServiceList ( List<Service> services, DateFormat dateFormat )
  {
    return convertBeans ( services, dateFormat );
  }

  @Override
  public List<JsonDataMap> convertServiceEndpointList ( List<ServiceEndpoint> endpoints, DateFormat dateFormat )
  {
    return convertBeans ( endpoints, dateFormat );
  }

  /**
   * Returns one row per bean in list order; any date format given is passed on to convertBean for
   * each bean.
   */
  private static List<JsonDataMap> convertBeans ( List<?> beans, DateFormat dateFormat )
  {
    List<JsonDataMap> jsBeans = new ArrayList<> ( beans.size () );
    for ( Object bean : beans )
    {
      jsBeans.add ( convertBean ( bean, dateFormat ) );
    }
    return jsBeans;
  }

  /**
   * @return the bean's JSON properties (nested beans and lists as maps and lists), with the
   *         formatted timestamps when a date format is given
   */
  private static JsonDataMap convertBean ( Object bean, DateFormat dateFormat )
  {
    // The object is serialized and then read back as a JsonDataMap, so the row has the
    // serializer's view of the object rather than its raw getters.
    SelnoTecJsonSerializer serializer = SelnoTecJsonSerializer.INSTANCE;
    JsonDataMap jsBean = serializer.deserializeObject ( serializer.serializeObject ( bean ), JsonDataMap.class );
    if ( dateFormat != null )
    {
      // Formatted values are read from the original bean's getters, not from the row produced by
      // the round-trip.
      addFormattedTimestamps ( bean, jsBean, dateFormat );
    }
    return jsBean;
  }

  /**
   * Adds {@code <name>Formatted} for every non-null {@code Calendar} property of the bean.
   */
  private static void addFormattedTimestamps ( Object bean, JsonDataMap jsBean, DateFormat dateFormat )
  {
    try
    {
      // getBeanInfo also returns inherited properties, including getClass; the Calendar type check
      // below filters that one out.
      for ( PropertyDescriptor property : Introspector.getBeanInfo ( bean.getClass () ).getPropertyDescriptors () )
      {
        // Write-only properties have no read method and indexed-only properties have a null type,
        // so both are skipped. isAssignableFrom also accepts Calendar subclasses.
        if ( property.getReadMethod () != null && property.getPropertyType () != null
             && Calendar.class.isAssignableFrom ( property.getPropertyType () ) )
        {
          // The getter is called again on the original bean to get the actual Calendar; a null
          // value adds no key.
          Calendar value = (Calendar) property.getReadMethod ().invoke ( bean );
          if ( value != null )
          {
            // A property named "lastRun" produces the key "lastRunFormatted".
            jsBean.put ( property.getName () + "Formatted", dateFormat.format ( value.getTime () ) );
          }
        }
      }
    }
    catch ( IntrospectionException | IllegalAccessException | InvocationTargetException e )
    {
      // Checked introspection and reflection failures are rethrown unchecked, so none of the
      // converters needs to declare them.
      throw new IllegalStateException ( "Cannot read the properties of " + bean.getClass ().getName (), e );
    }
  }
}
