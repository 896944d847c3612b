/*
 * Serves ExtJS AJAX requests that list, read, add, update, delete, enable and disable exec
 * notification rules tied to one scheduler connection. Stripes binds request parameters into the
 * annotated fields before the event handler for the request runs. Every handler first resolves the
 * scheduler connection from connectionId and returns a connectionNotFound application error when
 * that lookup gives null. The three list handlers fetch rules from the rule service, batch-load
 * their message channel profiles and convert each rule to a JSON map. They then filter, count,
 * sort and page those maps in memory. Add and update copy the scheduler object name from the
 * connection, check name uniqueness and check the enabled time window before anything is
 * persisted.
 */
package com.selnotec.web.extjs.scheduler.quartz.notif.exec;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.data.DataFilter;
import com.selnotec.common.web.stripes.action.data.DataFiltering;
import com.selnotec.common.web.stripes.action.data.DataPaging;
import com.selnotec.common.web.stripes.action.data.DataSorter;
import com.selnotec.common.web.stripes.action.data.DataSorting;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataFilterTypeConverter;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataSorterTypeConverter;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.message.IMessageChannelProfileService;
import com.selnotec.core.scheduler.quartz.notif.IQuartzExecNotificationRuleService;
import com.selnotec.domain.convert.common.DayTimeConverter;
import com.selnotec.domain.model.DayTimeUtils;
import com.selnotec.domain.model.common.DayTime;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.message.channel.MessageChannelProfile;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecNotificationRule;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.quartz.JsonExecNotificationRuleTypeConverter;
import com.selnotec.web.extjs.scheduler.CommonActionUtils;
import com.selnotec.web.stripes.interceptor.CheckLicense;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every successful handler answers with a JSON root that has "success" set to true, sometimes with
 * a "data" entry. Not-found cases go out as application errors keyed by a message name, and
 * invalid input goes out as field validation errors.
 */
@CheckLicense
@UrlBinding("/scheduler/quartz/notif/exec/ExecNotificationRule.action")
public class ExecNotificationRuleAction extends SelnoTecExtJsAjaxActionBase
{
  // -------------------------------------------------------------------------------------------------------------------
  // Class members
  // -------------------------------------------------------------------------------------------------------------------

  /**
   * Log for this class.
   */
  private static final Logger log = LoggerFactory.getLogger( ExecNotificationRuleAction.class );

  // -------------------------------------------------------------------------------------------------------------------
  // Instance members
  // -------------------------------------------------------------------------------------------------------------------

  // ---- Request parameters

  @Validate( required = true, on = { "listForScheduler", "listForJob", "listForTrigger", "get", "add", "update", "delete", "enable", "disable" } )
  private Long connectionId;

  /**
   * trim = false keeps surrounding whitespace, so the job group name reaches the rule service
   * exactly as sent; Stripes would trim it by default.
   */
  @Validate( required = true, trim = false, on = { "listForJob" } )
  private String jobGroupName;

  /**
   * Like jobGroupName, this is required only for listForJob and is passed to the service
   * untrimmed.
   */
  @Validate( required = true, trim = false, on = { "listForJob" } )
  private String jobName;

  /**
   * Required only for listForTrigger and passed to the service untrimmed, so whitespace in the
   * trigger group name is kept.
   */
  @Validate( required = true, trim = false, on = { "listForTrigger" } )
  private String triggerGroupName;

  /**
   * Required only for listForTrigger and untrimmed, for the same reason as triggerGroupName.
   */
  @Validate( required = true, trim = false, on = { "listForTrigger" } )
  private String triggerName;

  /**
   * Required for get, delete, enable and disable but not for update, which takes the rule id from
   * the posted notificationRule instead.
   */
  @Validate( required = true, on = { "get", "delete", "enable", "disable" } )
  private Long notificationRuleId;

  /**
   * The JSON request body is turned into a rule object by JsonExecNotificationRuleTypeConverter.
   * It is required for add and update, so those handlers can dereference it without a null check.
   */
  @Validate( required = true, on = { "add", "update" },
      converter = JsonExecNotificationRuleTypeConverter.class )
  private QuartzExecNotificationRule notificationRule;

  /**
   * Optional query handed unchanged to the rule service by the list handlers. A query the service
   * cannot parse is reported to the client as filterQueryParseError instead of as a server
   * failure.
   */
  private String filterQuery;

  /**
   * Paging offset for the list handlers; it may be null and is handed to DataPaging as is.
   */
  @Validate
  private Integer startAt;

  /**
   * Page size for the list handlers; it may be null and goes to DataPaging together with startAt.
   */
  @Validate
  private Integer limit;

  /**
   * ExtJS filter specification, converted by ExtJsDataFilterTypeConverter. It is applied to the
   * already converted JSON maps, not to the service query.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * ExtJS sort specification, applied in memory to the JSON maps after filtering and before
   * paging.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  // ---- Spring beans

  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  /**
   * Used only through CommonActionUtils.getSchedulerConnection to resolve connectionId at the
   * start of each handler.
   */
  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Turns a rule and its message channel profile into the JSON map sent to the client, formatting
   * timestamps with the supplied DateFormat.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Every rule read, uniqueness check and write in this action goes through this service, always
   * scoped to the resolved connection.
   */
  @SpringBean( "quartzExecNotificationRuleService" )
  private IQuartzExecNotificationRuleService notificationRuleService;

  /**
   * Supplies the message channel profiles that rules point to by id. get loads one profile, and
   * the list handlers load them in one batch.
   */
  @SpringBean( "messageChannelProfileService" )
  private IMessageChannelProfileService messageChannelProfileService;

  // -------------------------------------------------------------------------------------------------------------------
  // System interface
  // -------------------------------------------------------------------------------------------------------------------

  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public String getJobGroupName()
  {
    return jobGroupName;
  }

  public void setJobGroupName( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  public String getJobName()
  {
    return jobName;
  }

  public void setJobName( String jobName )
  {
    this.jobName = jobName;
  }

  public String getTriggerGroupName()
  {
    return triggerGroupName;
  }

  public void setTriggerGroupName( String triggerGroupName )
  {
    this.triggerGroupName = triggerGroupName;
  }

  public String getTriggerName()
  {
    return triggerName;
  }

  public void setTriggerName( String triggerName )
  {
    this.triggerName = triggerName;
  }

  public Long getNotificationRuleId()
  {
    return notificationRuleId;
  }

  public void setNotificationRuleId( Long notificationRuleId )
  {
    this.notificationRuleId = notificationRuleId;
  }

  public QuartzExecNotificationRule getNotificationRule()
  {
    return notificationRule;
  }

  public void setNotificationRule( QuartzExecNotificationRule notificationRule )
  {
    this.notificationRule = notificationRule;
  }

  public String getFilterQuery()
  {
    return filterQuery;
  }

  public void setFilterQuery( String filterQuery )
  {
    this.filterQuery = filterQuery;
  }

  public Integer getStartAt()
  {
    return startAt;
  }

  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
  }

  public Integer getLimit()
  {
    return limit;
  }

  public void setLimit( Integer limit )
  {
    this.limit = limit;
  }

  public DataFilter getFilter()
  {
    return filter;
  }

  public void setFilter( DataFilter filter )
  {
    this.filter = filter;
  }

  public DataSorter getSort()
  {
    return sort;
  }

  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  @HandlesEvent( "listForScheduler" )
  public Resolution onListForScheduler()
  {
    // The connection is looked up on each request, so a connection that was removed gives
    // connectionNotFound instead of an exception.
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      // application error - connection not found
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // The timestamp format follows the request locale and is passed to the converter for every
    // rule in the list.
    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat", getLocale() );

    List<QuartzExecNotificationRule> notificationRules;

    try
    {
      // This covers all rules of the connected scheduler. filterQuery narrows the result inside
      // the service before the in-memory filter runs.
      notificationRules = notificationRuleService.getNotificationRulesForScheduler(
          connection,
          filterQuery );
    }
    catch ( RuntimeException e )
    {
      // Only filter query parse failures become an application error. The parser message is
      // HTML-escaped before being placed in the error arguments, so characters from the user's
      // query reach the client as entities.
      if ( CommonActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // application error - filter query parse error
        return createJsonApplicationErrorResolution(
            "filterQueryParseError",
            new Object[] { StringEscapeUtils.escapeHtml4( CommonActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      // Any other runtime failure is rethrown unchanged to the framework's own error handling.
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsNotificationRules = new ArrayList<JsonDataMap>( notificationRules.size() );

    // One batch lookup, instead of one profile query per rule.
    Map<Long, MessageChannelProfile> msgChannelProfileMap = getProfilesForNotificationRules( notificationRules );

    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      // A rule whose profile was not returned has no map entry, so the converter receives null for
      // that rule.
      MessageChannelProfile msgChannelProfile = msgChannelProfileMap.get( notificationRule.getId() );

      JsonDataMap jsNotificationRule = jsonConverterService.convertQuartzExecNotificationRule(
          notificationRule,
          msgChannelProfile,
          dateFormat );

      jsNotificationRules.add( jsNotificationRule );
    }

    // Filtering has to happen before the count so that "total" reflects the filtered set rather
    // than everything the service returned.
    DataFiltering filtering = new DataFiltering( filter );
    jsNotificationRules = filtering.apply( jsNotificationRules );

    // total record count
    jsRoot.put( "total", jsNotificationRules.size() );

    // Sorting uses the request locale and happens before paging, so each page is a slice of the
    // fully sorted list rather than a sorted slice.
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsNotificationRules = sorting.apply( jsNotificationRules );

    // Paging runs last, after "total" is set. For example, if the service returns 25 rules and the
    // filter keeps 12, "total" is 12 whatever page size the client asks for.
    DataPaging paging = new DataPaging( startAt, limit );
    jsNotificationRules = paging.apply( jsNotificationRules );

    jsRoot.put( "data", jsNotificationRules );

    return createJsonResolution( jsRoot );
  }

  /**
   * Same pipeline as onListForScheduler, but the service query is limited to the rules of the job
   * given by jobGroupName and jobName.
   */
  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      // application error - connection not found
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat", getLocale() );

    List<QuartzExecNotificationRule> notificationRules;

    try
    {
      // Both job coordinates are required for this event, so they are never null when they reach
      // the service.
      notificationRules = notificationRuleService.getNotificationRulesForJob(
          connection,
          jobGroupName,
          jobName,
          filterQuery );
    }
    catch ( RuntimeException e )
    {
      if ( CommonActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // application error - filter query parse error
        return createJsonApplicationErrorResolution(
            "filterQueryParseError",
            new Object[] { StringEscapeUtils.escapeHtml4( CommonActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsNotificationRules = new ArrayList<JsonDataMap>( notificationRules.size() );

    Map<Long, MessageChannelProfile> msgChannelProfileMap = getProfilesForNotificationRules( notificationRules );

    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      MessageChannelProfile msgChannelProfile = msgChannelProfileMap.get( notificationRule.getId() );

      JsonDataMap jsNotificationRule = jsonConverterService.convertQuartzExecNotificationRule(
          notificationRule,
          msgChannelProfile,
          dateFormat );

      jsNotificationRules.add( jsNotificationRule );
    }

    // As in the scheduler listing, "total" is taken after filtering and before sorting and paging.
    DataFiltering filtering = new DataFiltering( filter );
    jsNotificationRules = filtering.apply( jsNotificationRules );

    // total record count
    jsRoot.put( "total", jsNotificationRules.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsNotificationRules = sorting.apply( jsNotificationRules );

    DataPaging paging = new DataPaging( startAt, limit );
    jsNotificationRules = paging.apply( jsNotificationRules );

    jsRoot.put( "data", jsNotificationRules );

    return createJsonResolution( jsRoot );
  }

  /**
   * Same pipeline as the other list handlers, limited to rules of the trigger named by
   * triggerGroupName and triggerName.
   */
  @HandlesEvent( "listForTrigger" )
  public Resolution onListForTrigger()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      // application error - connection not found
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat", getLocale() );

    List<QuartzExecNotificationRule> notificationRules;

    try
    {
      // Both trigger coordinates are required for this event. filterQuery may still be null.
      notificationRules = notificationRuleService.getNotificationRulesForTrigger(
          connection,
          triggerGroupName,
          triggerName,
          filterQuery );
    }
    catch ( RuntimeException e )
    {
      if ( CommonActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // application error - filter query parse error
        return createJsonApplicationErrorResolution(
            "filterQueryParseError",
            new Object[] { StringEscapeUtils.escapeHtml4( CommonActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsNotificationRules = new ArrayList<JsonDataMap>( notificationRules.size() );

    Map<Long, MessageChannelProfile> msgChannelProfileMap = getProfilesForNotificationRules( notificationRules );

    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      MessageChannelProfile msgChannelProfile = msgChannelProfileMap.get( notificationRule.getId() );

      JsonDataMap jsNotificationRule = jsonConverterService.convertQuartzExecNotificationRule(
          notificationRule,
          msgChannelProfile,
          dateFormat );

      jsNotificationRules.add( jsNotificationRule );
    }

    // "total" is again counted between filtering and sorting, so the ExtJS pager sees the full
    // filtered count.
    DataFiltering filtering = new DataFiltering( filter );
    jsNotificationRules = filtering.apply( jsNotificationRules );

    // total record count
    jsRoot.put( "total", jsNotificationRules.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsNotificationRules = sorting.apply( jsNotificationRules );

    DataPaging paging = new DataPaging( startAt, limit );
    jsNotificationRules = paging.apply( jsNotificationRules );

    jsRoot.put( "data", jsNotificationRules );

    return createJsonResolution( jsRoot );
  }

  /**
   * Returns one rule as JSON under "data", together with its message channel profile.
   */
  @HandlesEvent( "get" )
  public Resolution onGet()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      // application error - connection not found
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    DateFormat dateFormat = applicationConfigService.getDateFormat( "timestampFormat", getLocale() );

    // The rule is looked up within the connection, so an id that belongs to another connection
    // gives notificationRuleNotFound here, provided the service scopes its lookup by connection.
    QuartzExecNotificationRule notificationRule = notificationRuleService.getNotificationRule(
        connection,
        notificationRuleId );

    if ( notificationRule == null )
    {
      // application error - notification rule not found
      return createJsonApplicationErrorResolution( "notificationRuleNotFound",
          new Object[] { notificationRuleId.toString() } );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // A single profile lookup by the rule's profile id; a null result is passed on to the
    // converter.
    MessageChannelProfile msgChannelProfile = messageChannelProfileService.getProfile(
        notificationRule.getMessageChannelProfileId() );

    jsRoot.put( "data", jsonConverterService.convertQuartzExecNotificationRule(
        notificationRule,
        msgChannelProfile,
        dateFormat ) );

    return createJsonResolution( jsRoot );
  }

  /**
   * Creates a rule from the posted JSON and returns its new id under data.id.
   */
  @HandlesEvent( "add" )
  public Resolution onAdd()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      // application error - connection not found
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // scheduler object name is taken from the connection
    notificationRule.setSchedulerObjectName( connection.getSchedulerObjectName() );

    // check notification rule name uniqueness
    boolean notificationRuleNameUnique = notificationRuleService.isNotificationRuleNameUnique(
        connection,
        notificationRule.getName(),
        notificationRule.getJobGroupName(),
        notificationRule.getJobName(),
        notificationRule.getTriggerGroupName(),
        notificationRule.getTriggerName(),
        new Long[0] );

    if ( !notificationRuleNameUnique )
    {
      // The error is attached to the "name" field, so the ExtJS form can mark that field.
      addLocalizedFieldValidationError( "name", "notificationRuleNameNotUniqueFieldValidation",
          new Object[] { notificationRule.getName() } );
      return createJsonValidationErrorsResolution();
    }

    // validate notification rule
    if ( !validateNotificationRule( notificationRule ) )
    {
      return createJsonValidationErrorsResolution();
    }

    // Nothing is persisted until both checks have passed; the id the service returns is the only
    // data sent back.
    Long notificationRuleId = notificationRuleService.addNotificationRule( connection, notificationRule );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "id", notificationRuleId );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  /**
   * Replaces a stored rule with the posted one after checking that it exists, that its name is
   * unique and that its time window is valid.
   */
  @HandlesEvent( "update" )
  public Resolution onUpdate()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      // application error - connection not found
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // scheduler object name is taken from the connection
    notificationRule.setSchedulerObjectName( connection.getSchedulerObjectName() );

    // The rule id comes from the posted rule body, because notificationRuleId is not required for
    // "update".
    // check if the notification rule exists
    QuartzExecNotificationRule existingNotificationRule = notificationRuleService.getNotificationRule(
        connection,
        notificationRule.getId() );

    // A posted id that matches no rule of this connection ends the request before any uniqueness
    // or time window check.
    if ( existingNotificationRule == null )
    {
      // application error - notification rule not found
      return createJsonApplicationErrorResolution( "notificationRuleNotFound",
          new Object[] { notificationRule.getId().toString() } );
    }

    // check notification rule name uniqueness
    boolean notificationRuleNameUnique = notificationRuleService.isNotificationRuleNameUnique(
        connection,
        notificationRule.getName(),
        notificationRule.getJobGroupName(),
        notificationRule.getJobName(),
        notificationRule.getTriggerGroupName(),
        notificationRule.getTriggerName(),
        new Long[] { notificationRule.getId() } );

    if ( !notificationRuleNameUnique )
    {
      addLocalizedFieldValidationError( "name", "notificationRuleNameNotUniqueFieldValidation",
          new Object[] { notificationRule.getName() } );
      return createJsonValidationErrorsResolution();
    }

    // validate notification rule
    if ( !validateNotificationRule( notificationRule ) )
    {
      return createJsonValidationErrorsResolution();
    }

    // The posted object is stored as a whole; fields left out of the JSON are not merged from
    // existingNotificationRule.
    notificationRuleService.updateNotificationRule( connection, notificationRule );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "delete" )
  public Resolution onDelete()
  {
    // Deletes the rule named by notificationRuleId within the resolved connection.
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      // application error - connection not found
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // check if the notification rule exists
    QuartzExecNotificationRule notificationRule = notificationRuleService.getNotificationRule(
        connection,
        notificationRuleId );

    if ( notificationRule == null )
    {
      // application error - notification rule not found
      return createJsonApplicationErrorResolution( "notificationRuleNotFound",
          new Object[] { notificationRuleId.toString() } );
    }

    // Deletion uses the request id, which the lookup above has just confirmed exists.
    notificationRuleService.deleteNotificationRule( connection, notificationRuleId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "enable" )
  public Resolution onEnable()
  {
    // Switches a rule on; the request succeeds even when the rule was already enabled.
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      // application error - connection not found
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // check if the notification rule exists
    QuartzExecNotificationRule notificationRule = notificationRuleService.getNotificationRule(
        connection,
        notificationRuleId );

    if ( notificationRule == null )
    {
      // application error - notification rule not found
      return createJsonApplicationErrorResolution( "notificationRuleNotFound",
          new Object[] { notificationRuleId.toString() } );
    }

    // The update runs only when the state actually changes, so repeated enable requests write
    // nothing.
    if ( !notificationRule.isEnabled() )
    {
      notificationRule.setEnabled( true );
      // The stored rule is rewritten with only the enabled flag changed.
      notificationRuleService.updateNotificationRule( connection, notificationRule );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "disable" )
  public Resolution onDisable()
  {
    // Mirror of onEnable that switches the rule off, with the same not-found handling.
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      // application error - connection not found
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // check if the notification rule exists
    QuartzExecNotificationRule notificationRule = notificationRuleService.getNotificationRule(
        connection,
        notificationRuleId );

    if ( notificationRule == null )
    {
      // application error - notification rule not found
      return createJsonApplicationErrorResolution( "notificationRuleNotFound",
          new Object[] { notificationRuleId.toString() } );
    }

    // Writes only when the rule is currently enabled, so disabling a disabled rule returns success
    // without calling the service.
    if ( notificationRule.isEnabled() )
    {
      notificationRule.setEnabled( false );
      notificationRuleService.updateNotificationRule( connection, notificationRule );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  // -------------------------------------------------------------------------------------------------------------------
  // Private implementation
  // -------------------------------------------------------------------------------------------------------------------

  private boolean validateNotificationRule( QuartzExecNotificationRule notificationRule )
  {
    // The window is checked only when both ends are set; a rule with either time missing passes
    // this check.
    DayTime enabledFromTime = notificationRule.getEnabledFromTime();
    DayTime enabledToTime = notificationRule.getEnabledToTime();

    if ( ( enabledFromTime != null ) && ( enabledToTime != null ) )
    {
      // Any to-time that DayTimeUtils.after does not place after the from-time is rejected.
      if ( !DayTimeUtils.after( enabledToTime, enabledFromTime ) )
      {
        // enabled to time must be after enabled from time
        addLocalizedFieldValidationError( "enabledToTime", "mustBeAfterEnabledFromTime",
                                          new Object[] { DayTimeConverter.INSTANCE.toString( enabledToTime ),
                                          DayTimeConverter.INSTANCE.toString( enabledFromTime ) } );
        // The caller turns a false result into a validation error response built from the field
        // error added here.
        return false;
      }
    }

    return true;
  }

  /**
   * Maps each rule id to the message channel profile it refers to, using a single batch call to
   * the profile service.
   */
  private Map<Long, MessageChannelProfile> getProfilesForNotificationRules( List<QuartzExecNotificationRule> notificationRules )
  {
    // get all message profile identifiers for message channel profiles referenced by the notification rules
    Set<Long> profileIds = new HashSet<Long>();

    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      profileIds.add( notificationRule.getMessageChannelProfileId() );
    }

    // fetch the referenced message channel profiles
    Set<MessageChannelProfile> profiles = messageChannelProfileService.getProfiles( profileIds );

    // associate the message channel profiles with the notification rule identifiers
    Map<Long, MessageChannelProfile> profileMap = new HashMap<Long, MessageChannelProfile>( profiles.size() );

    // For each rule, the returned profiles are searched linearly, so the cost grows with rules
    // times profiles.
    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      for ( MessageChannelProfile profile : profiles )
      {
        // Matching is by id equality. A rule whose profile id matches no returned profile gets no
        // entry, and a later get on the map returns null.
        if ( profile.getId().equals( notificationRule.getMessageChannelProfileId() ) )
        {
          profileMap.put( notificationRule.getId(), profile );
          // The search stops at the first match, since each rule refers to only one profile id.
          break;
        }
      }
    }

    // The map may hold fewer entries than there are rules, and it is empty when the rule list is
    // empty.
    return profileMap;
  }
}
