/*
 * Serves the Ext JS Quartz trigger grid over Ajax: it lists triggers, a job's triggers and
 * upcoming fire times, and adds, updates, deletes, pauses and resumes triggers on one scheduler
 * connection. Stripes binds the request parameters into the fields below, enforcing each field's
 * per-event @Validate rules, before the handler for the event runs. Each handler first resolves
 * the connection from connectionId and answers connectionNotFound when it is absent. List handlers
 * convert service results to JsonDataMap rows, then filter, count, sort and page them in that
 * order. Add and update shift the trigger's times to the connection's time zone and validate it
 * before calling the scheduler service.
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.CommonUtils;
import com.selnotec.common.DateTimeUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.common.web.WebUtils;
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
import com.selnotec.core.scheduler.quartz.IQuartzSchedulerService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzCronTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDetail;
import com.selnotec.domain.model.scheduler.quartz.QuartzTrigger;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerState;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerWithJobDetail;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.quartz.JsonTriggerTypeConverter;
import com.selnotec.web.extjs.ActionUtils;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies JSON data to the Quartz Triggers Ext JS grid.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( "/scheduler/quartz/QuartzTrigger.action" )
public class QuartzTriggerAction
    extends SelnoTecExtJsAjaxActionBase
{
  ////
  // Instance members.
  ////

  /**
   * SLF4J logger.
   */
  private static final Logger log = LoggerFactory.getLogger( QuartzTriggerAction.class );

  /**
   * The connection configuration service.
   */
  @SpringBean( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  /**
   * Required by every event this class handles; it selects the scheduler connection and also keys
   * the per-connection time zone and timestamp format settings.
   */
  @Validate(
      required = true,
      on = { "list", "listForJob", "resume", "pause", "add", "update", "delete", "listNextFireTimes", "listNextFireTimes2" }
  )
  private Long connectionId;

  /**
   * The connection management service.
   */
  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Optional grid filter, converted from the Ext JS format; every list handler applies it to the
   * already converted JSON rows, not to the domain objects.
   */
  @Validate(
      converter = ExtJsDataFilterTypeConverter.class
  )
  private DataFilter filter;

  /**
   * Optional query passed to the scheduler service by list and listForJob; a parse failure there
   * is reported to the grid as filterQueryParseError instead of being thrown.
   */
  private String filterQuery;

  /**
   * trim = false keeps leading and trailing spaces, so the name reaches the service exactly as
   * sent.
   */
  @Validate(
      required = true,
      trim = false,
      on = "listForJob"
  )
  private String jobGroupName;

  /**
   * Like jobGroupName, it is required only by listForJob and is not trimmed.
   */
  @Validate(
      required = true,
      trim = false,
      on = "listForJob"
  )
  private String jobName;

  /**
   * Turns triggers, trigger/job pairs and fire-time calendars into JsonDataMap rows, formatting
   * timestamps with the connection's timestampFormat.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Optional page size; DataPaging combines it with startAt in every list handler.
   */
  @Validate
  private Integer limit;

  /**
   * Required only by listNextFireTimes; listNextFireTimes2 also passes it to the service but does
   * not require it, so there it can arrive null.
   */
  @Validate(
      required = true,
      on = "listNextFireTimes"
  )
  private Integer maxResults;

  /**
   * The quartz scheduler service.
   */
  @SpringBean( "quartzSchedulerService" )
  private IQuartzSchedulerService quartzSchedulerService;

  /**
   * Optional sort order, converted from the Ext JS format and applied with the request locale.
   */
  @Validate(
      converter = ExtJsDataSorterTypeConverter.class
  )
  private DataSorter sort;

  /**
   * Optional offset of the first row of the requested page.
   */
  @Validate
  private Integer startAt;

  /**
   * Parsed from JSON by JsonTriggerTypeConverter; add and update pass it through overrideTimeZone,
   * which works on its start and end calendars, and validateTrigger checks its cron expression
   * when it is a QuartzCronTrigger.
   */
  @Validate(
      required = true,
      on = { "add", "update", "listNextFireTimes2" }
      ,
      converter = JsonTriggerTypeConverter.class
  )
  private QuartzTrigger trigger;


  /**
   * Required for the single-trigger events; list also passes it to the service, where it is
   * optional and may be null.
   */
  @Validate(
      required = true,
      trim = false,
      on = { "resume", "pause", "delete", "listNextFireTimes" }
  )
  private String triggerGroupName;


  /**
   * Paired with triggerGroupName to identify one trigger; not trimmed, so names match as sent.
   */
  @Validate(
      required = true,
      trim = false,
      on = { "resume", "pause", "delete", "listNextFireTimes" }
  )
  private String triggerName;

  ////
  // Public methods.
  ////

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

  public Integer getMaxResults()
  {
    return maxResults;
  }

  public void setMaxResults( Integer maxResults )
  {
    this.maxResults = maxResults;
  }

  public DataSorter getSort()
  {
    return sort;
  }

  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  public Integer getStartAt()
  {
    return startAt;
  }

  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
  }

  public QuartzTrigger getTrigger()
  {
    return trigger;
  }

  public void setTrigger( QuartzTrigger trigger )
  {
    this.trigger = trigger;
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

  /**
   * Needs QUARTZ_TRIGGER_ADD. The checks run in a fixed order: connection, time-zone shift,
   * duplicate name, field validation, and only then the service call.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_ADD )
  @HandlesEvent( "add" )
  public Resolution onAdd()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(
      connectionManagementService,
      connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();
    // The "timeZone" setting of this connection; the shift must happen before validateTrigger
    // compares the times and before addTrigger stores them.
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    overrideTimeZone( trigger, timeZone );

    // A trigger with the same group and name makes the request fail with triggerAlreadyExists; the
    // names are HTML-escaped before going into the message.
    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection, trigger.getGroup().getName(), trigger.getName(), locale );
    if ( existingTrigger != null )
    {
      return createJsonApplicationErrorResolution( "triggerAlreadyExists",
          new Object[] { StringEscapeUtils.escapeHtml4( trigger.getGroup().getName() ), StringEscapeUtils.escapeHtml4( trigger.getName() ) } );
    }

    // Validation runs after the duplicate check, so a duplicate is reported even when the fields
    // are also invalid; the errors were recorded by addLocalizedFieldValidationError.
    if ( !validateTrigger( trigger ) )
    {
      return createJsonValidationErrorsResolution();
    }

    try
    {
      quartzSchedulerService.addTrigger( connection, trigger );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", Boolean.TRUE );

      return createJsonResolution( jsRoot );
    }
    catch ( RuntimeException e )
    {
      // The root cause's message is shown to the user as addError; a root cause with a blank
      // message gives nothing useful to show, so the original exception is rethrown unchanged.
      Throwable rootCause = CommonUtils.getRootCause( e );

      if ( StringUtils.isBlank( rootCause.getMessage() ) )
      {
        throw e;
      }
      else
      {
        return createJsonApplicationErrorResolution( "addError", new Object[] { StringEscapeUtils.escapeHtml4( rootCause.getMessage() ) } );
      }
    }
  }

  /**
   * Needs QUARTZ_TRIGGER_DELETE; the trigger is looked up first so a missing one yields
   * triggerNotFound before deleteTrigger is called.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_DELETE )
  @HandlesEvent( "delete" )
  public Resolution onDelete()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(
      connectionManagementService,
      connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();
    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection, triggerGroupName, triggerName, locale );
    if ( existingTrigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound",
          new Object[] { StringEscapeUtils.escapeHtml4( triggerGroupName ), StringEscapeUtils.escapeHtml4( triggerName ) } );
    }

    quartzSchedulerService.deleteTrigger( connection, triggerGroupName, triggerName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Beyond the class-level authentication and license checks, no permission is required to list.
   * Rows pair each trigger with its job detail.
   */
  @HandlesEvent( "list" )
  public Resolution onList()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();

    List<? extends QuartzTriggerWithJobDetail> triggersWithJobDetail;

    try
    {
      // triggerGroupName is not required for this event, so it may be null here.
      triggersWithJobDetail = quartzSchedulerService.getTriggersWithJobDetail( connection, triggerGroupName, filterQuery, locale );
    }
    catch ( RuntimeException e )
    {
      // Only filter-query parse errors become a JSON error; any other runtime failure propagates.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError",
            new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsTriggersWithJobDetail = new ArrayList<JsonDataMap>( triggersWithJobDetail.size() );
    // Read once per request for this connection and locale, then reused for every row.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzTriggerWithJobDetail triggerWithJobDetail : triggersWithJobDetail )
    {
      QuartzJobDetail jobDetail = triggerWithJobDetail.getJobDetail();
      QuartzTrigger trigger = triggerWithJobDetail.getTrigger();

      // The job's monitoring URL is relative; it is rebuilt as an absolute URL from the request's
      // scheme, virtual host, virtual port and context path. For example, context path "/app" and
      // relative URL "a/b" give the path "/app/a/b". The absolute URL is written back onto the
      // returned job detail.
      if ( jobDetail.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = jobDetail.getMonitoringUrl();
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
          request.getScheme(),
          WebUtils.getVirtualHost( request ),
          WebUtils.getVirtualPortNumber( request ),
          request.getContextPath() + '/' + relativeMonitoringUrl,
          null );

        jobDetail.setMonitoringUrl( absoluteMonitoringUrl );
      }

      // The trigger's monitoring URL gets the same relative-to-absolute rewrite as the job's.
      if ( trigger.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = trigger.getMonitoringUrl();
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
          request.getScheme(),
          WebUtils.getVirtualHost( request ),
          WebUtils.getVirtualPortNumber( request ),
          request.getContextPath() + '/' + relativeMonitoringUrl,
          null );

        trigger.setMonitoringUrl( absoluteMonitoringUrl );
      }

      // The conversion happens after the URL rewrite, so the JSON carries the absolute URLs.
      JsonDataMap jsTriggerWithJobDetail = jsonConverterService.convertQuartzTriggerWithJobDetail( triggerWithJobDetail, timestampFormat );
      jsTriggersWithJobDetail.add( jsTriggerWithJobDetail );
    }

    // set the total number of records
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering comes before counting, so "total" is the number of rows that match the filter, not
    // the size of the page.
    jsTriggersWithJobDetail = filtering.apply( jsTriggersWithJobDetail );

    jsRoot.put( "total", jsTriggersWithJobDetail.size() );

    // sort if necessary
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting comes before paging so the page is cut from the sorted list; with 50 filtered rows
    // and limit 10, "total" stays 50 while "data" holds at most 10 rows.
    jsTriggersWithJobDetail = sorting.apply( jsTriggersWithJobDetail );

    // apply paging if necessary
    DataPaging paging = new DataPaging( startAt, limit );
    jsTriggersWithJobDetail = paging.apply( jsTriggersWithJobDetail );

    jsRoot.put( "data", jsTriggersWithJobDetail );

    return createJsonResolution( jsRoot );
  }

  /**
   * Lists the triggers of one job, identified by jobGroupName and jobName, through the same
   * filter, count, sort and page steps as onList, but without job details.
   */
  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();

    List<? extends QuartzTrigger> triggers;

    try
    {
      // filterQuery narrows the result on the service side; its parse errors are handled as in
      // onList.
      triggers = quartzSchedulerService.getTriggersOfJob( connection, jobGroupName, jobName, filterQuery, locale );
    }
    catch ( RuntimeException e )
    {
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError",
            new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsTriggers = new ArrayList<JsonDataMap>( triggers.size() );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzTrigger trigger : triggers )
    {
      // The relative monitoring URL becomes absolute, as in onList, before conversion.
      if ( trigger.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = trigger.getMonitoringUrl();
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
          request.getScheme(),
          WebUtils.getVirtualHost( request ),
          WebUtils.getVirtualPortNumber( request ),
          request.getContextPath() + '/' + relativeMonitoringUrl,
          null );

        trigger.setMonitoringUrl( absoluteMonitoringUrl );
      }

      JsonDataMap jsTrigger = jsonConverterService.convertQuartzTrigger( trigger, timestampFormat );
      jsTriggers.add( jsTrigger );
    }

    // set the total number of records
    DataFiltering filtering = new DataFiltering( filter );
    // "total" counts the filtered rows before sorting and paging.
    jsTriggers = filtering.apply( jsTriggers );

    jsRoot.put( "total", jsTriggers.size() );

    // sort if necessary
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsTriggers = sorting.apply( jsTriggers );

    // apply paging if necessary
    DataPaging paging = new DataPaging( startAt, limit );
    jsTriggers = paging.apply( jsTriggers );

    jsRoot.put( "data", jsTriggers );

    return createJsonResolution( jsRoot );
  }

  /**
   * Lists upcoming fire times of a stored trigger; the existence check gives triggerNotFound
   * rather than passing an unknown name to the service.
   */
  @HandlesEvent( "listNextFireTimes" )
  public Resolution onListNextFireTimes()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();

    QuartzTrigger trigger = quartzSchedulerService.getTrigger( connection, triggerGroupName, triggerName, locale );

    if ( trigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound",
          new Object[] { StringEscapeUtils.escapeHtml4( triggerGroupName ), StringEscapeUtils.escapeHtml4( triggerName ) } );
    }

    // maxResults is required for this event and is passed along with the trigger's group and name.
    List<Calendar> nextTimes = quartzSchedulerService.getTriggerNextFireTimes( connection, triggerGroupName, triggerName, maxResults );

    List<JsonDataMap> jsNextTimes = new ArrayList<JsonDataMap>( nextTimes.size() );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( Calendar nextTime : nextTimes )
    {
      // Each Calendar becomes one row formatted with the connection's timestamp format; these rows
      // then go through the same filter, count, sort and page steps as trigger rows.
      jsNextTimes.add( jsonConverterService.convertCalendar( nextTime, timestampFormat ) );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // set the total number of records
    DataFiltering filtering = new DataFiltering( filter );
    jsNextTimes = filtering.apply( jsNextTimes );

    jsRoot.put( "total", jsNextTimes.size() );

    // sort if necessary
    DataSorting sorting = new DataSorting( locale, sort );
    jsNextTimes = sorting.apply( jsNextTimes );

    // apply paging if necessary
    DataPaging paging = new DataPaging( startAt, limit );
    jsNextTimes = paging.apply( jsNextTimes );

    jsRoot.put( "data", jsNextTimes );

    return createJsonResolution( jsRoot );
  }

  /**
   * Computes fire times for the trigger posted as JSON rather than a stored one, so no existence
   * check, time-zone shift or validation happens here.
   */
  @HandlesEvent( "listNextFireTimes2" )
  public Resolution onListNextFireTimes2()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // The posted trigger object is handed to the service as is; maxResults may be null for this
    // event.
    List<Calendar> nextTimes = quartzSchedulerService.getTriggerNextFireTimes( connection, trigger, maxResults );

    List<JsonDataMap> jsNextTimes = new ArrayList<JsonDataMap>( nextTimes.size() );

    Locale locale = getLocale();
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( Calendar nextTime : nextTimes )
    {
      jsNextTimes.add( jsonConverterService.convertCalendar( nextTime, timestampFormat ) );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // set the total number of records
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering precedes the total count, matching the other list handlers.
    jsNextTimes = filtering.apply( jsNextTimes );

    jsRoot.put( "total", jsNextTimes.size() );

    // sort if necessary
    DataSorting sorting = new DataSorting( locale, sort );
    jsNextTimes = sorting.apply( jsNextTimes );

    // apply paging if necessary
    DataPaging paging = new DataPaging( startAt, limit );
    jsNextTimes = paging.apply( jsNextTimes );

    jsRoot.put( "data", jsNextTimes );

    return createJsonResolution( jsRoot );
  }

  /**
   * Needs QUARTZ_TRIGGER_PAUSE; a missing trigger is reported as triggerNotFound before
   * pauseTrigger is called.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_PAUSE )
  @HandlesEvent( "pause" )
  public Resolution onPause()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();
    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection, triggerGroupName, triggerName, locale );
    if ( existingTrigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound",
          new Object[] { StringEscapeUtils.escapeHtml4( triggerGroupName ), StringEscapeUtils.escapeHtml4( triggerName ) } );
    }

    quartzSchedulerService.pauseTrigger( connection, triggerGroupName, triggerName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Needs QUARTZ_TRIGGER_RESUME; the same existence check runs before resumeTrigger.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_RESUME )
  @HandlesEvent( "resume" )
  public Resolution onResume()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(
        connectionManagementService,
        connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();
    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection, triggerGroupName, triggerName, locale );
    if ( existingTrigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound",
          new Object[] { StringEscapeUtils.escapeHtml4( triggerGroupName ), StringEscapeUtils.escapeHtml4( triggerName ) } );
    }

    quartzSchedulerService.resumeTrigger( connection, triggerGroupName, triggerName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Needs QUARTZ_TRIGGER_UPDATE. The order mirrors onAdd, except that the trigger must already
   * exist and its paused state carries over.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_UPDATE )
  @HandlesEvent( "update" )
  public Resolution onUpdate()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(
      connectionManagementService,
      connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    // The times are shifted before validation and before updateTrigger, as in onAdd.
    overrideTimeZone( trigger, timeZone );

    // The stored trigger is looked up by the posted group and name; it also supplies the state
    // checked below.
    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection, trigger.getGroup().getName(), trigger.getName(), locale );
    if ( existingTrigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound",
          new Object[] { StringEscapeUtils.escapeHtml4( trigger.getGroup().getName() ), StringEscapeUtils.escapeHtml4( trigger.getName() ) } );
    }

    // An invalid end time or cron expression stops the update before the service is called.
    if ( !validateTrigger( trigger ) )
    {
      return createJsonValidationErrorsResolution();
    }

    // preserve the current paused state of the trigger
    if ( existingTrigger.getState() == QuartzTriggerState.PAUSED )
    {
      // The posted trigger's state is overwritten only when the stored trigger is paused, so an
      // edit never resumes a paused trigger; in any other stored state the posted state is kept.
      trigger.setState( QuartzTriggerState.PAUSED );
    }

    try
    {
      quartzSchedulerService.updateTrigger( connection, trigger );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", Boolean.TRUE );

      return createJsonResolution( jsRoot );
    }
    catch ( RuntimeException e )
    {
      // As in onAdd, a non-blank root-cause message is returned as updateError and a blank one
      // rethrows the original exception.
      Throwable rootCause = CommonUtils.getRootCause( e );

      if ( StringUtils.isBlank( rootCause.getMessage() ) )
      {
        throw e;
      }
      else
      {
        return createJsonApplicationErrorResolution( "updateError", new Object[] { StringEscapeUtils.escapeHtml4( rootCause.getMessage() ) } );
      }
    }
  }

  ////
  // Private methods.
  ////

  private <T extends QuartzTrigger> void overrideTimeZone( T trigger, TimeZone timeZone )
  {
    // Null start and end times are left untouched; validateTrigger treats a null start as now and
    // a null end as no end time.
    if ( trigger.getStartTime() != null )
    {
      DateTimeUtils.overrideTimeZone( trigger.getStartTime(), timeZone );
    }

    if ( trigger.getEndTime() != null )
    {
      DateTimeUtils.overrideTimeZone( trigger.getEndTime(), timeZone );
    }
  }

  /**
   * Returns false after recording the first field error found, so at most one error is reported
   * per call; true means the trigger may be sent to the service.
   */
  private <T extends QuartzTrigger> boolean validateTrigger( T trigger )
  {
    // A trigger without a start time starts now.
    Calendar startTime = trigger.getStartTime() == null ? Calendar.getInstance() : trigger.getStartTime();
    // A null end time skips the ordering check entirely.
    Calendar endTime = trigger.getEndTime();

    // Calendar.after is strict, so an end equal to the start is rejected: start 10:00 and end
    // 10:00 fail, while end 10:01 passes.
    if ( ( endTime != null ) && !endTime.after( startTime ) )
    {
      // The error is attached to the endTime field, with both dates as message arguments.
      addLocalizedFieldValidationError( "endTime", "mustBeAfterStartTime", new Object[] { endTime.getTime(), startTime.getTime() } );
      return false;
    }

    // Only cron triggers get an expression check; any other trigger kind is valid once its dates
    // pass.
    if ( trigger instanceof QuartzCronTrigger )
    {
      QuartzCronTrigger cronTrigger = (QuartzCronTrigger)trigger;
      String cronExpression = cronTrigger.getCronExpression();

      try
      {
        // Quartz throws ParseException when the expression cannot be parsed.
        CronExpression.validateExpression( cronExpression );
      }
      catch ( ParseException e )
      {
        // The root cause's localized message and the expression are HTML-escaped before being
        // placed into the cronExpression field error.
        String rootCauseMsg = CommonUtils.getRootCause( e ).getLocalizedMessage();
        addLocalizedFieldValidationError( "cronExpression", "invalidValue",
            new Object[] { StringEscapeUtils.escapeHtml4( cronExpression ), StringEscapeUtils.escapeHtml4( rootCauseMsg ) } );

        return false;
      }
    }

    return true;
  }
}
