/*
 * Serves the JSON requests that list, read, add, update, delete, enable and disable job and
 * trigger execution notification rules belonging to one scheduler connection. Every event handler
 * first resolves the connection from connectionId and answers with a connectionNotFound error when
 * it is absent. Add and update stamp the connection's scheduler object name onto the bound rule,
 * check that the rule name is unique, check its enabled time window and only then persist it. The
 * three list handlers load rules through the service with an optional filter query, fetch their
 * message channel profiles in one batch and convert each rule to JSON. They then filter, count,
 * sort and page that JSON list in memory, in that order.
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
import com.selnotec.core.connection.IConnectionConfigService;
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
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.quartz.JsonExecNotificationRuleTypeConverter;
import com.selnotec.web.extjs.ActionUtils;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
 * The QUARTZ job and trigger execution notification rule management action.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( "/scheduler/quartz/notif/exec/QuartzExecNotificationRule.action" )
public class QuartzExecNotificationRuleAction
  extends SelnoTecExtJsAjaxActionBase
{
  //~ Static fields/initializers ---------------------------------------------------------------------------------------

  private static final Logger log = LoggerFactory.getLogger( QuartzExecNotificationRuleAction.class );

  //~ Instance fields --------------------------------------------------------------------------------------------------

  @SpringBean( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  /**
   * ID of the scheduler connection that owns the job scheduler the notification rule must support.
   */
  @Validate( required = true, on = { "listForScheduler", "listForJob", "listForTrigger", "get", "add", "update", "delete", "enable", "disable" } )
  private Long connectionId;

  /**
   * Resolves connectionId into a SchedulerConnection through SchedulerActionUtils at the start of
   * every event handler.
   */
  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Filter that will be used to filter notification rule list.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * Filter query to apply on the notification rule properties.
   */
  private String filterQuery;

  /**
   * The group name of the job that the notification rules must support.
   */
  @Validate( required = true, trim = false, on = { "listForJob" } )
  private String jobGroupName;

  /**
   * The name of the job that the notification rules must support.
   */
  @Validate( required = true, trim = false, on = { "listForJob" } )
  private String jobName;

  /**
   * Turns a rule, its message channel profile and a connection-specific timestamp format into the
   * JsonDataMap sent to the client, for both the single-rule and the list responses.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Maximum number of notification rules to return.
   */
  @Validate
  private Integer limit;

  /**
   * Looks up a single profile for the get event and batches profile lookups for the list events
   * through getProfilesForNotificationRules.
   */
  @SpringBean( "messageChannelProfileService" )
  private IMessageChannelProfileService messageChannelProfileService;

  /**
   * Notification rule to be added or updated.
   */
  @Validate( required = true, on = { "add", "update" }, converter = JsonExecNotificationRuleTypeConverter.class )
  private QuartzExecNotificationRule notificationRule;

  /**
   * ID of the notification rule to be retrieved, deleted, enabled or disabled.
   */
  @Validate( required = true, on = { "get", "delete", "enable", "disable" } )
  private Long notificationRuleId;

  /**
   * Holds all rule persistence, lookup, filter-query evaluation and name-uniqueness checks; this
   * action only adds request checks and JSON shaping around it.
   */
  @SpringBean( "quartzExecNotificationRuleService" )
  private IQuartzExecNotificationRuleService notificationRuleService;

  /**
   * Specifies sorting of the notification rule list.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Index of the first notification rule to return.
   */
  @Validate
  private Integer startAt;

  /**
   * The group name of the trigger that the notification rules must support.
   */
  @Validate( required = true, trim = false, on = { "listForTrigger" } )
  private String triggerGroupName;

  /**
   * The name of the trigger that the notification rules must support.
   */
  @Validate( required = true, trim = false, on = { "listForTrigger" } )
  private String triggerName;

  //~ Methods ----------------------------------------------------------------------------------------------------------

  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public DataFilter getFilter()
  {
    return filter;
  }

  public void setFilter( DataFilter filter )
  {
    this.filter = filter;
  }

  public String getFilterQuery()
  {
    return filterQuery;
  }

  public void setFilterQuery( String filterQuery )
  {
    this.filterQuery = filterQuery;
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

  public Integer getLimit()
  {
    return limit;
  }

  public void setLimit( Integer limit )
  {
    this.limit = limit;
  }

  public QuartzExecNotificationRule getNotificationRule()
  {
    return notificationRule;
  }

  public void setNotificationRule( QuartzExecNotificationRule notificationRule )
  {
    this.notificationRule = notificationRule;
  }

  public Long getNotificationRuleId()
  {
    return notificationRuleId;
  }

  public void setNotificationRuleId( Long notificationRuleId )
  {
    this.notificationRuleId = notificationRuleId;
  }

  public DataSorter getSort()
  {
    return sort;
  }

  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  /**
   * Both startAt and limit may stay null when the request omits them, and are passed to DataPaging
   * exactly as bound.
   */
  public Integer getStartAt()
  {
    return startAt;
  }

  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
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

  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_NOTIF_RULE_ADD )
  @HandlesEvent( "add" )
  public Resolution onAdd()
  {
    // Returns null when no scheduler connection exists for the ID, which the next check turns into
    // an application error rather than an exception.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      // connectionId cannot be null here because it is a required parameter for this event, so
      // toString() is reached only with a bound value.
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // Overwrites whatever scheduler object name the client sent so the stored rule always belongs
    // to the scheduler of the resolved connection; this must happen before the uniqueness check
    // and the insert.
    notificationRule.setSchedulerObjectName( connection.getSchedulerObjectName() );

    // The empty exclusion array means no existing rule is skipped in the comparison, since a rule
    // being added has no ID of its own yet.
    boolean notificationRuleNameUnique = notificationRuleService.isNotificationRuleNameUnique( connection, notificationRule.getName(), notificationRule.getJobGroupName(), notificationRule.getJobName(),
                                                                                               notificationRule.getTriggerGroupName(), notificationRule.getTriggerName(), new Long[0] );

    if ( !notificationRuleNameUnique )
    {
      // The name is HTML-escaped because it is embedded in a localized message shown by the
      // client.
      addLocalizedFieldValidationError( "name", "notificationRuleNameNotUniqueFieldValidation", new Object[] { StringEscapeUtils.escapeHtml4( notificationRule.getName() ) } );
      return createJsonValidationErrorsResolution();
    }

    // Runs only after the name passed the uniqueness check, so one response reports at most one of
    // the two kinds of error.
    if ( !validateNotificationRule( notificationRule ) )
    {
      return createJsonValidationErrorsResolution();
    }

    // The service returns the ID assigned to the new rule, which is sent back under data.id for
    // the client to refer to it.
    Long notificationRuleId = notificationRuleService.addNotificationRule( connection, notificationRule );

    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();

    jsData.put( "id", notificationRuleId );

    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_NOTIF_RULE_DELETE )
  @HandlesEvent( "delete" )
  public Resolution onDelete()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // Loaded first so a missing rule yields notificationRuleNotFound instead of reaching the
    // delete call; the loaded object itself is not used further.
    QuartzExecNotificationRule notificationRule = notificationRuleService.getNotificationRule( connection, notificationRuleId );

    if ( notificationRule == null )
    {
      return createJsonApplicationErrorResolution( "notificationRuleNotFound", new Object[] { notificationRuleId.toString() } );
    }

    notificationRuleService.deleteNotificationRule( connection, notificationRuleId );

    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_NOTIF_RULE_UPDATE )
  @HandlesEvent( "disable" )
  public Resolution onDisable()
  {
    // Disable is guarded by the update permission, not a separate one, because it persists through
    // updateNotificationRule.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    QuartzExecNotificationRule notificationRule = notificationRuleService.getNotificationRule( connection, notificationRuleId );

    if ( notificationRule == null )
    {
      return createJsonApplicationErrorResolution( "notificationRuleNotFound", new Object[] { notificationRuleId.toString() } );
    }

    // Saves only when the state actually changes; disabling an already disabled rule writes
    // nothing and still reports success.
    if ( notificationRule.isEnabled() )
    {
      notificationRule.setEnabled( false );

      notificationRuleService.updateNotificationRule( connection, notificationRule );
    }

    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_NOTIF_RULE_UPDATE )
  @HandlesEvent( "enable" )
  public Resolution onEnable()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    QuartzExecNotificationRule notificationRule = notificationRuleService.getNotificationRule( connection, notificationRuleId );

    if ( notificationRule == null )
    {
      return createJsonApplicationErrorResolution( "notificationRuleNotFound", new Object[] { notificationRuleId.toString() } );
    }

    // Mirror of disable: enabling an already enabled rule skips the update and still answers
    // success.
    if ( !notificationRule.isEnabled() )
    {
      notificationRule.setEnabled( true );

      notificationRuleService.updateNotificationRule( connection, notificationRule );
    }

    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Carries no permission annotation of its own, so only the class-level authentication applies to
   * reading a rule.
   */
  @HandlesEvent( "get" )
  public Resolution onGet()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    QuartzExecNotificationRule notificationRule = notificationRuleService.getNotificationRule( connection, notificationRuleId );

    if ( notificationRule == null )
    {
      return createJsonApplicationErrorResolution( "notificationRuleNotFound", new Object[] { notificationRuleId.toString() } );
    }

    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    // The profile is looked up by the ID stored on the rule and handed to the converter together
    // with the rule.
    MessageChannelProfile msgChannelProfile = messageChannelProfileService.getProfile( notificationRule.getMessageChannelProfileId() );

    Locale locale = getLocale();

    // Timestamps are formatted with the timestampFormat configured for this connection in the
    // caller's locale, so the same rule can render differently per connection and user.
    DateFormat dateFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    jsRoot.put( "data", jsonConverterService.convertQuartzExecNotificationRule( notificationRule, msgChannelProfile, dateFormat ) );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    List<QuartzExecNotificationRule> notificationRules;

    try
    {
      // filterQuery is evaluated by the service itself, before any in-memory filtering on the JSON
      // side.
      notificationRules = notificationRuleService.getNotificationRulesForJob( connection, jobGroupName, jobName, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // A malformed filter query surfaces as a RuntimeException; only that case becomes a
      // filterQueryParseError response, with the parser message HTML-escaped.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      // Any other runtime failure is rethrown unchanged and is not turned into a JSON error here.
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsNotificationRules = new ArrayList<JsonDataMap>( notificationRules.size() );

    // Keyed by rule ID, not profile ID, so each rule finds its profile with one map lookup in the
    // loop below.
    Map<Long, MessageChannelProfile> msgChannelProfileMap = getProfilesForNotificationRules( notificationRules );

    Locale locale = getLocale();

    // One DateFormat is built per request and reused for every rule in the loop.
    DateFormat dateFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      // Map.get gives null for a rule whose profile was not returned by the batch lookup, and that
      // null is passed on to the converter.
      MessageChannelProfile msgChannelProfile = msgChannelProfileMap.get( notificationRule.getId() );

      JsonDataMap jsNotificationRule = jsonConverterService.convertQuartzExecNotificationRule( notificationRule, msgChannelProfile, dateFormat );

      jsNotificationRules.add( jsNotificationRule );
    }

    DataFiltering filtering = new DataFiltering( filter );

    // Filtering runs on the converted JSON maps, so the filter's field names refer to JSON keys
    // rather than rule properties.
    jsNotificationRules = filtering.apply( jsNotificationRules );

    // total is taken after filtering but before paging: with 45 rules matching and limit 20, total
    // is 45 while data holds 20 entries, which lets the client size its pager.
    jsRoot.put( "total", jsNotificationRules.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );

    // Sorting must precede paging so each page is a slice of the globally sorted list, not a
    // sorted slice.
    jsNotificationRules = sorting.apply( jsNotificationRules );

    DataPaging paging = new DataPaging( startAt, limit );

    // startAt and limit select the page from the filtered, sorted list built above.
    jsNotificationRules = paging.apply( jsNotificationRules );

    jsRoot.put( "data", jsNotificationRules );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "listForScheduler" )
  public Resolution onListForScheduler()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    List<QuartzExecNotificationRule> notificationRules;

    try
    {
      // Same pipeline as listForJob, but the service returns every rule of the connection's
      // scheduler that matches filterQuery.
      notificationRules = notificationRuleService.getNotificationRulesForScheduler( connection, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // Parse errors from the filter query are reported the same way as in listForJob; other
      // runtime failures are rethrown.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsNotificationRules = new ArrayList<JsonDataMap>( notificationRules.size() );

    Map<Long, MessageChannelProfile> msgChannelProfileMap = getProfilesForNotificationRules( notificationRules );

    Locale locale = getLocale();

    DateFormat dateFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      MessageChannelProfile msgChannelProfile = msgChannelProfileMap.get( notificationRule.getId() );

      JsonDataMap jsNotificationRule = jsonConverterService.convertQuartzExecNotificationRule( notificationRule, msgChannelProfile, dateFormat );

      jsNotificationRules.add( jsNotificationRule );
    }

    DataFiltering filtering = new DataFiltering( filter );

    jsNotificationRules = filtering.apply( jsNotificationRules );

    // As in listForJob, total counts filtered rules before paging.
    jsRoot.put( "total", jsNotificationRules.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );

    jsNotificationRules = sorting.apply( jsNotificationRules );

    DataPaging paging = new DataPaging( startAt, limit );

    jsNotificationRules = paging.apply( jsNotificationRules );

    jsRoot.put( "data", jsNotificationRules );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "listForTrigger" )
  public Resolution onListForTrigger()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    List<QuartzExecNotificationRule> notificationRules;

    try
    {
      // Same pipeline as listForJob, narrowed to rules for the trigger identified by
      // triggerGroupName and triggerName; those names are bound untrimmed.
      notificationRules = notificationRuleService.getNotificationRulesForTrigger( connection, triggerGroupName, triggerName, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // Filter-query parse errors become filterQueryParseError; anything else propagates.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsNotificationRules = new ArrayList<JsonDataMap>( notificationRules.size() );

    Map<Long, MessageChannelProfile> msgChannelProfileMap = getProfilesForNotificationRules( notificationRules );

    Locale locale = getLocale();

    DateFormat dateFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      MessageChannelProfile msgChannelProfile = msgChannelProfileMap.get( notificationRule.getId() );

      JsonDataMap jsNotificationRule = jsonConverterService.convertQuartzExecNotificationRule( notificationRule, msgChannelProfile, dateFormat );

      jsNotificationRules.add( jsNotificationRule );
    }

    DataFiltering filtering = new DataFiltering( filter );

    jsNotificationRules = filtering.apply( jsNotificationRules );

    // Recorded before sorting and paging so it reflects all matching rules, not just the returned
    // page.
    jsRoot.put( "total", jsNotificationRules.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );

    jsNotificationRules = sorting.apply( jsNotificationRules );

    DataPaging paging = new DataPaging( startAt, limit );

    jsNotificationRules = paging.apply( jsNotificationRules );

    jsRoot.put( "data", jsNotificationRules );

    return createJsonResolution( jsRoot );
  }

  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_NOTIF_RULE_UPDATE )
  @HandlesEvent( "update" )
  public Resolution onUpdate()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // As in add, the connection's scheduler object name replaces the client-supplied value before
    // any lookup or save.
    notificationRule.setSchedulerObjectName( connection.getSchedulerObjectName() );

    // The rule to update is identified by the ID inside the posted JSON rule, not by the
    // notificationRuleId parameter, which is not required for this event.
    QuartzExecNotificationRule existingNotificationRule = notificationRuleService.getNotificationRule( connection, notificationRule.getId() );

    if ( existingNotificationRule == null )
    {
      // Assumes the posted rule carries an ID; the message reports that ID when no stored rule
      // matches it.
      return createJsonApplicationErrorResolution( "notificationRuleNotFound", new Object[] { notificationRule.getId().toString() } );
    }

    // Excluding the rule's own ID lets an update keep its current name without being reported as a
    // duplicate of itself.
    boolean notificationRuleNameUnique = notificationRuleService.isNotificationRuleNameUnique( connection, notificationRule.getName(), notificationRule.getJobGroupName(), notificationRule.getJobName(),
                                                                                               notificationRule.getTriggerGroupName(), notificationRule.getTriggerName(), new Long[] { notificationRule.getId() } );

    if ( !notificationRuleNameUnique )
    {
      addLocalizedFieldValidationError( "name", "notificationRuleNameNotUniqueFieldValidation", new Object[] { StringEscapeUtils.escapeHtml4( notificationRule.getName() ) } );
      return createJsonValidationErrorsResolution();
    }

    // Validation runs after the existence and uniqueness checks, so an unknown rule is reported
    // before any field error.
    if ( !validateNotificationRule( notificationRule ) )
    {
      return createJsonValidationErrorsResolution();
    }

    // The whole bound rule is saved, replacing the stored one; only the scheduler object name was
    // forced from the server side.
    notificationRuleService.updateNotificationRule( connection, notificationRule );

    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Builds a map from rule ID to its message channel profile with a single profile-service call
   * for the whole list. Rules whose profile is not returned get no entry.
   */
  private Map<Long, MessageChannelProfile> getProfilesForNotificationRules( List<QuartzExecNotificationRule> notificationRules )
  {
    // The set removes duplicate profile IDs: three rules sharing two profiles lead to one call
    // asking for two IDs.
    Set<Long> profileIds = new HashSet<Long>();

    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      profileIds.add( notificationRule.getMessageChannelProfileId() );
    }

    Set<MessageChannelProfile> profiles = messageChannelProfileService.getProfiles( profileIds );

    Map<Long, MessageChannelProfile> profileMap = new HashMap<Long, MessageChannelProfile>( profiles.size() );

    // Matches each rule against the returned profiles by ID in a nested loop, so the cost grows
    // with rules times distinct profiles.
    for ( QuartzExecNotificationRule notificationRule : notificationRules )
    {
      for ( MessageChannelProfile profile : profiles )
      {
        // Compares with equals on the profile's ID, so a rule with no matching profile among the
        // results is left out of the map.
        if ( profile.getId().equals( notificationRule.getMessageChannelProfileId() ) )
        {
          profileMap.put( notificationRule.getId(), profile );
          // Stops at the first matching profile; one profile per rule is all the map can hold.
          break;
        }
      }
    }

    return profileMap;
  }

  /**
   * Checks the rule's enabled time window and records a localized field error on enabledToTime
   * when it fails; returns false only in that case.
   */
  private boolean validateNotificationRule( QuartzExecNotificationRule notificationRule )
  {
    DayTime enabledFromTime = notificationRule.getEnabledFromTime();
    DayTime enabledToTime = notificationRule.getEnabledToTime();

    // The check applies only when both bounds are set; a rule with either bound null passes.
    if ( enabledFromTime != null && enabledToTime != null )
    {
      // For example, from 09:00 to 17:00 passes, while from 17:00 to 09:00 is rejected because the
      // end is not after the start.
      if ( !DayTimeUtils.after( enabledToTime, enabledFromTime ) )
      {
        // enabledToTime must be after enabledFromTime.
        addLocalizedFieldValidationError( "enabledToTime", "mustBeAfterEnabledFromTime", new Object[] { DayTimeConverter.INSTANCE.toString( enabledToTime ), DayTimeConverter.INSTANCE.toString( enabledFromTime ) } );
        // The field error has already been added, so callers only need to return the validation
        // errors resolution.
        return false;
      }
    }

    // Reached when either bound is missing or the end lies after the start.
    return true;
  }
}
