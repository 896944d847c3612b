package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.CommonUtils;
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
import com.selnotec.core.config.IApplicationConfigService;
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
 * Stripes action used to manage Quartz triggers.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding("/scheduler/quartz/Trigger.action")
public class TriggerAction extends SelnoTecExtJsAjaxActionBase
{
  /**
   * Logger used to log messages for this class.
   */
  private static final Logger log = LoggerFactory.getLogger( TriggerAction.class );

  // ------------------------------------------------------------------------
  // Action parameters
  // ------------------------------------------------------------------------

  /**
   * The identifier of the Scheduler connection to use to communicate with the remote
   * SelnoTec agent.
   */
  @Validate( required = true,
             on = { "list", "listForJob", "resume", "pause", "add", "update", "delete", "listNextFireTimes", "listNextFireTimes2" } )
  private Long connectionId;

  /**
   * The name of the trigger group of the trigger.
   */
  @Validate( required = true,
             trim = false,
             on = { "resume", "pause", "delete", "listNextFireTimes" } )
  private String triggerGroupName;

  /**
   * The name of the trigger for which the event is executed.
   */
  @Validate( required = true,
             trim = false,
             on = { "resume", "pause", "delete", "listNextFireTimes" } )
  private String triggerName;

  /**
   * The name of the job group of the job triggered by the trigger.
   */
  @Validate( required = true,
             trim = false,
             on = {"listForJob"} )
  private String jobGroupName;

  /**
   * The name of the job triggered by the trigger.
   */
  @Validate( required = true,
             trim = false,
             on = {"listForJob"} )
  private String jobName;

  /**
   * The trigger to add or update.
   */
  @Validate( required = true,
             on = { "add", "update", "listNextFireTimes2" },
             converter = JsonTriggerTypeConverter.class )
  private QuartzTrigger trigger;

  /**
   * The maximum number of resulting fire times to return.
   */
  @Validate( required = true,
             on = "listNextFireTimes" )
  private Integer maxResults;

  /**
   * The index filter query.
   */
  private String filterQuery;

  /**
   * The zero-based index of the first data object to return.
   */
  @Validate
  private Integer startAt;

  /**
   * The maximum number of data objects to return.
   */
  @Validate
  private Integer limit;

  /**
   * The data filter.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * The data sorter.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  // ------------------------------------------------------------------------
  // Injected dependencies
  // ------------------------------------------------------------------------

  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  @SpringBean( "quartzSchedulerService" )
  private IQuartzSchedulerService quartzSchedulerService;

  // ------------------------------------------------------------------------

  /**
   * Creates new instance of this Stripes action.
   */
  public TriggerAction()
  {
  }

  /**
   * Gets the identifier of the Scheduler connection to use to communicate
   * with the remote SelnoTec agent.
   *
   * @return the connection identifier.
   */
  public Long getConnectionId()
  {
    return connectionId;
  }

  /**
   * Sets the identifier of the Scheduler connection to use to communicate
   * with the remote SelnoTec agent.
   *
   * @param connectionId the connection identifier to set.
   */
  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  /**
   * Gets the name of the trigger group of the trigger.
   *
   * @return the name of the trigger group.
   */
  public String getTriggerGroupName()
  {
    return triggerGroupName;
  }

  /**
   * Sets the name of the trigger group of the trigger.
   *
   * @param triggerGroupName the name of the trigger group to set.
   */
  public void setTriggerGroupName( String triggerGroupName )
  {
    this.triggerGroupName = triggerGroupName;
  }

  /**
   * Gets the name of the trigger for which the event is executed.
   *
   * @return the name of the trigger.
   */
  public String getTriggerName()
  {
    return triggerName;
  }

  /**
   * Sets the name of the trigger for which the event is executed.
   *
   * @param triggerName the name of the trigger to set.
   */
  public void setTriggerName( String triggerName )
  {
    this.triggerName = triggerName;
  }

  /**
   * Gets the name of the job group of the job triggered by the trigger.
   *
   * @return the name of the job group.
   */
  public String getJobGroupName()
  {
    return jobGroupName;
  }

  /**
   * Sets the name of the job group of the job triggered by the trigger.
   *
   * @param jobGroupName the name of the job group to set.
   */
  public void setJobGroupName( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  /**
   * Gets the name of the job triggered by the trigger.
   *
   * @return the name of the job.
   */
  public String getJobName()
  {
    return jobName;
  }

  /**
   * Sets the name of the job triggered by the trigger.
   *
   * @param jobName the name of the job to set.
   */
  public void setJobName( String jobName )
  {
    this.jobName = jobName;
  }

  /**
   * Returns the trigger to add or update.
   *
   * @return the trigger to add or update
   */
  public QuartzTrigger getTrigger()
  {
    return trigger;
  }

  /**
   * Sets the trigger to add or update.
   *
   * @param trigger the {@link com.selnotec.domain.model.scheduler.quartz.QuartzTrigger}
   *                to set.
   */
  public void setTrigger( QuartzTrigger trigger )
  {
    this.trigger = trigger;
  }

  /**
   * Gets the maximum number of resulting fire times to return.
   *
   * @return the maximum number of resulting fire times to return.
   */
  public Integer getMaxResults()
  {
    return maxResults;
  }

  /**
   * Sets the maximum number of resulting fire times to return.
   *
   * @param maxResults the maximum number of resulting fire times to return.
   */
  public void setMaxResults( Integer maxResults )
  {
    this.maxResults = maxResults;
  }

  /**
   * Gets the index filter query.
   * This property is set to {@code null} if not specified.
   *
   * @return the index filter query.
   */
  public String getFilterQuery()
  {
    return filterQuery;
  }

  /**
   * Sets the index filter query.
   *
   * @param filterQuery the index filter query to set.
   */
  public void setFilterQuery( String filterQuery )
  {
    this.filterQuery = filterQuery;
  }

  /**
   * Gets the zero-based index of the first data object to return.
   *
   * @return the zero-based index of the first data object to return.
   */
  public Integer getStartAt()
  {
    return startAt;
  }

  /**
   * Sets the zero-based index of the first data object to return.
   *
   * @param startAt the zero-based index of the first data object to return.
   */
  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
  }

  /**
   * Gets the maximum number of data objects to return.
   * This property is set to {@code null} if not specified.
   *
   * @return the maximum number of data objects to return.
   */
  public Integer getLimit()
  {
    return limit;
  }

  /**
   * Sets the maximum number of data objects to return.
   *
   * @param limit the maximum number of data objects to return.
   */
  public void setLimit( Integer limit )
  {
    this.limit = limit;
  }

  /**
   * Gets the data filter.
   * This property is set to {@code null} if not specified.
   *
   * @return the data filter.
   */
  public DataFilter getFilter()
  {
    return filter;
  }

  /**
   * Sets the data filter.
   *
   * @param filter the data filter to set.
   */
  public void setFilter( DataFilter filter )
  {
    this.filter = filter;
  }

  /**
   * Gets the data sorter.
   * This property is set to {@code null} if not specified.
   *
   * @return the data sorter.
   */
  public DataSorter getSort()
  {
    return sort;
  }

  /**
   * Sets the data sorter.
   *
   * @param sort the data sorter to set.
   */
  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  /**
   * Lists all triggers in the specified trigger group.
   *
   * @return the {@code trigger list for trigger group} JSON resolution.
   */
  @HandlesEvent( "list" )
  public Resolution onList()
  {
    // Every handler first resolves the connection from connectionId. An unknown id returns the
    // connectionNotFound error with that id and stops before any scheduler call.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId } );
    }

    Locale locale = getLocale();
    // The display time zone comes from the application setting "timeZone". TimeZone.getTimeZone
    // falls back to GMT when the ID is not recognized, so a mistyped setting shows times in GMT
    // instead of failing.
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    List<? extends QuartzTriggerWithJobDetail> triggersWithJobDetail;

    try
    {
      // Index filtering by filterQuery happens in the service. The filter, sort and paging
      // parameters are applied later to the converted JSON rows.
      triggersWithJobDetail = quartzSchedulerService.getTriggersWithJobDetail( connection, triggerGroupName, filterQuery, locale );
    }
    catch ( RuntimeException e )
    {
      // Only an index filter query parse error is turned into a user-facing error. Any other
      // runtime exception is rethrown unchanged.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // The parse error message is HTML-escaped because it can repeat text from the submitted
        // query. The client then shows that text literally instead of treating it as markup.
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[]{ StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsTriggersWithJobDetail = new ArrayList<JsonDataMap>( triggersWithJobDetail.size() );
    for ( QuartzTriggerWithJobDetail triggerWithJobDetail : triggersWithJobDetail )
    {
      QuartzJobDetail jobDetail = triggerWithJobDetail.getJobDetail();
      QuartzTrigger trigger = triggerWithJobDetail.getTrigger();

      // The service returns monitoring URLs relative to the web application. They are made
      // absolute from the request's scheme, virtual host, virtual port and context path. For
      // example, context path "/app" and relative URL "mon/7" give the path "/app/mon/7" on the
      // request's host.
      if ( jobDetail.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = jobDetail.getMonitoringUrl();
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl( request.getScheme(),
                                                                   WebUtils.getVirtualHost( request ),
                                                                   WebUtils.getVirtualPortNumber( request ),
                                                                   request.getContextPath() + '/' + relativeMonitoringUrl,
                                                                   null );

        // The job detail is changed in place before conversion at the end of the loop, so the JSON
        // row carries the absolute URL.
        jobDetail.setMonitoringUrl( absoluteMonitoringUrl );
      }

      // The trigger's URL is rewritten separately from the job detail's URL. Either one may be
      // null on its own.
      if ( trigger.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = trigger.getMonitoringUrl();
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl( request.getScheme(),
                                                                   WebUtils.getVirtualHost( request ),
                                                                   WebUtils.getVirtualPortNumber( request ),
                                                                   request.getContextPath() + '/' + relativeMonitoringUrl,
                                                                   null );

        trigger.setMonitoringUrl( absoluteMonitoringUrl );
      }

      // Conversion must come after both URL rewrites, or the relative URLs would reach the client.
      JsonDataMap jsTriggerWithJobDetail = jsonConverterService.convertQuartzTriggerWithJobDetail( triggerWithJobDetail, null );
      jsTriggersWithJobDetail.add( jsTriggerWithJobDetail );
    }

    DataFiltering filtering = new DataFiltering( filter );
    // Filtering runs first so that both the total and the page reflect only matching rows.
    jsTriggersWithJobDetail = filtering.apply( jsTriggersWithJobDetail );

    // The total is taken after filtering but before paging. The client's pager then sees the count
    // of all matching rows, not just the rows on the current page. For example, 40 matches with
    // limit 10 give total 40 and 10 data rows.
    jsRoot.put( "total", jsTriggersWithJobDetail.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting happens before paging, so each page is a slice of the fully sorted list rather than
    // a page sorted on its own.
    jsTriggersWithJobDetail = sorting.apply( jsTriggersWithJobDetail );

    // startAt is the zero-based index of the first row and limit is the page size. For example,
    // startAt 20 and limit 10 return rows 20 to 29.
    DataPaging paging = new DataPaging( startAt, limit );
    jsTriggersWithJobDetail = paging.apply( jsTriggersWithJobDetail );

    jsRoot.put( "data", jsTriggersWithJobDetail );

    return createJsonResolution( jsRoot );
  }

  /**
   * Lists all triggers of a job.
   *
   * @return the {@code trigger list for job} JSON resolution.
   */
  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId } );
    }

    Locale locale = getLocale();
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    List<? extends QuartzTrigger> triggers;

    try
    {
      // Triggers are selected by the job's group and name. The triggerGroupName and triggerName
      // parameters are not used by this event.
      triggers = quartzSchedulerService.getTriggersOfJob( connection, jobGroupName, jobName, filterQuery, locale );
    }
    catch ( RuntimeException e )
    {
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[]{ StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsTriggers = new ArrayList<JsonDataMap>( triggers.size() );
    for ( QuartzTrigger trigger : triggers )
    {
      // Only the trigger's monitoring URL is rewritten here, because this list holds triggers
      // without job details.
      if ( trigger.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = trigger.getMonitoringUrl();
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl( request.getScheme(),
                                                                   WebUtils.getVirtualHost( request ),
                                                                   WebUtils.getVirtualPortNumber( request ),
                                                                   request.getContextPath() + '/' + relativeMonitoringUrl,
                                                                   null );

        trigger.setMonitoringUrl( absoluteMonitoringUrl );
      }

      JsonDataMap jsTrigger = jsonConverterService.convertQuartzTrigger( trigger, null );
      jsTriggers.add( jsTrigger );
    }

    DataFiltering filtering = new DataFiltering( filter );
    jsTriggers = filtering.apply( jsTriggers );

    // As in the group listing, the total counts filtered rows before paging.
    jsRoot.put( "total", jsTriggers.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsTriggers = sorting.apply( jsTriggers );

    DataPaging paging = new DataPaging( startAt, limit );
    jsTriggers = paging.apply( jsTriggers );

    jsRoot.put( "data", jsTriggers );

    return createJsonResolution( jsRoot );
  }

  /**
   * Resumes the named trigger.
   *
   * @return the {@code success} JSON resolution if the trigger has been resumed,
   *         the {@code trigger not found} JSON resolution if the specified trigger does not exist.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_RESUME )
  @HandlesEvent( "resume" )
  public Resolution onResume()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId } );
    }

    Locale locale = getLocale();
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // The existence check comes first so that a missing trigger returns triggerNotFound with its
    // group and name rather than reaching resumeTrigger.
    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection,
                                                                       triggerGroupName,
                                                                       triggerName,
                                                                       locale );
    if ( existingTrigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound", new Object[]{ triggerGroupName, triggerName } );
    }

    quartzSchedulerService.resumeTrigger( connection, triggerGroupName, triggerName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Pauses the named trigger that can be resumed later via
   * {@link com.selnotec.web.extjs.scheduler.quartz.TriggerAction#onResume()}.
   *
   * @return the {@code success} JSON resolution if the trigger has been paused,
   *         the {@code trigger not found} JSON resolution if the specified trigger does not exist.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_PAUSE )
  @HandlesEvent( "pause" )
  public Resolution onPause()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId } );
    }

    Locale locale = getLocale();
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // The existence check comes first so that a missing trigger returns triggerNotFound rather
    // than reaching pauseTrigger.
    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection,
                                                                       triggerGroupName,
                                                                       triggerName,
                                                                       locale );
    if ( existingTrigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound", new Object[]{ triggerGroupName, triggerName } );
    }

    quartzSchedulerService.pauseTrigger( connection, triggerGroupName, triggerName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Adds the supplied trigger.
   *
   * @return the {@code success} JSON resolution if the trigger has been added,
   *         the {@code trigger already exists} JSON resolution if the specified trigger already exists.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_ADD )
  @HandlesEvent( "add" )
  public Resolution onAdd()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId } );
    }

    Locale locale = getLocale();
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // The lookup uses the group and name from the submitted trigger. The triggerGroupName and
    // triggerName parameters are not required for this event.
    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection,
                                                                       trigger.getGroup().getName(),
                                                                       trigger.getName(),
                                                                       locale );
    // A duplicate is reported as triggerAlreadyExists before field validation, so a duplicate with
    // invalid fields reports the duplicate only.
    if ( existingTrigger != null )
    {
      return createJsonApplicationErrorResolution( "triggerAlreadyExists", new Object[]{ trigger.getGroup().getName(), trigger.getName() } );
    }

    // Validation errors are recorded as field errors by validateTrigger and returned together as a
    // validation resolution.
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
      // attempt to extract the root cause's message and display it to the user

      Throwable rootCause = CommonUtils.getRootCause( e );
      // A root cause without a message would give the user nothing to read. In that case the
      // original exception is rethrown instead of being turned into an addError.
      if ( StringUtils.isBlank( rootCause.getMessage() ) )
      {
        throw e;
      }

      // The root cause's message is passed to the addError error as its only argument.
      return createJsonApplicationErrorResolution( "addError", new Object[]{ rootCause.getMessage() } );
    }
  }

  /**
   * Updates the supplied trigger.
   *
   * @return the {@code success} JSON resolution if the trigger has been updated,
   *         the {@code trigger not found} JSON resolution if the specified trigger does not exist.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_UPDATE )
  @HandlesEvent( "update" )
  public Resolution onUpdate()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId } );
    }

    Locale locale = getLocale();
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // Like add, update identifies the trigger by the submitted trigger's own group and name.
    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection,
                                                                       trigger.getGroup().getName(),
                                                                       trigger.getName(),
                                                                       locale );
    if ( existingTrigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound", new Object[]{ trigger.getGroup().getName(), trigger.getName() } );
    }

    if ( !validateTrigger( trigger ) )
    {
      return createJsonValidationErrorsResolution();
    }

    // keep a paused trigger paused; the state should not be updated here
    if ( existingTrigger.getState() == QuartzTriggerState.PAUSED )
    {
      // Only PAUSED is carried over from the stored trigger. For any other stored state, the
      // submitted trigger's state is sent as it is.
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
      // attempt to extract the root cause's message and display it to the user

      Throwable rootCause = CommonUtils.getRootCause( e );
      // As in add, a blank root cause message rethrows the original exception. Otherwise the
      // message is shown under updateError.
      if ( StringUtils.isBlank( rootCause.getMessage() ) )
      {
        throw e;
      }

      return createJsonApplicationErrorResolution( "updateError", new Object[]{ rootCause.getMessage() } );
    }
  }

  /**
   * Deletes the named trigger.
   *
   * @return the {@code success} JSON resolution if the trigger has been deleted,
   *         the {@code trigger not found} JSON resolution if the specified trigger does not exist.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_TRIGGER_DELETE )
  @HandlesEvent( "delete" )
  public Resolution onDelete()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId } );
    }

    Locale locale = getLocale();
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    QuartzTrigger existingTrigger = quartzSchedulerService.getTrigger( connection,
                                                                       triggerGroupName,
                                                                       triggerName,
                                                                       locale );
    // Deleting a trigger that does not exist returns triggerNotFound instead of calling
    // deleteTrigger.
    if ( existingTrigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound", new Object[]{ triggerGroupName, triggerName } );
    }

    quartzSchedulerService.deleteTrigger( connection, triggerGroupName, triggerName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Returns a list of next trigger fire date/times.
   *
   * @return the {@code list of next trigger fire times} JSON resolution or the
   *         {@code trigger not found} JSON resolution if the specified trigger does not exist.
   */
  @HandlesEvent( "listNextFireTimes" )
  public Resolution onListNextFireTimes()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId } );
    }


    Locale locale = getLocale();
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // This local trigger shadows the field and is used only to confirm that the trigger exists.
    // Fire times are then fetched again by group and name.
    QuartzTrigger trigger = quartzSchedulerService.getTrigger( connection,
                                                               triggerGroupName,
                                                               triggerName,
                                                               locale );
    if ( trigger == null )
    {
      return createJsonApplicationErrorResolution( "triggerNotFound", new Object[]{ triggerGroupName, triggerName } );
    }

    // At most maxResults fire times are returned, expressed in the configured display time zone.
    List<Calendar> nextTimes = quartzSchedulerService.getTriggerNextFireTimes( connection,
                                                                               triggerGroupName,
                                                                               triggerName,
                                                                               maxResults );

    List<JsonDataMap> jsNextTimes = new ArrayList<JsonDataMap>( nextTimes.size() );
    for ( Calendar nextTime : nextTimes )
    {
      JsonDataMap jsNextTime = new JsonDataMap();
      // Each fire time is wrapped in a map under the key "value". This lets the same map-based
      // filtering, sorting and paging used for trigger rows apply to these lists, with "value" as
      // the field name.
      jsNextTime.put( "value", nextTime );

      jsNextTimes.add( jsNextTime );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    DataFiltering filtering = new DataFiltering( filter );
    jsNextTimes = filtering.apply( jsNextTimes );

    // The total counts filtered fire times before paging, as in the trigger listings.
    jsRoot.put( "total", jsNextTimes.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsNextTimes = sorting.apply( jsNextTimes );

    DataPaging paging = new DataPaging( startAt, limit );
    jsNextTimes = paging.apply( jsNextTimes );

    jsRoot.put( "data", jsNextTimes );

    return createJsonResolution( jsRoot );
  }

  /**
   * Returns a list of next trigger fire date/times for the supplied trigger, which
   * may differ from the one stored in the Quartz Scheduler.
   *
   * @return the {@code list of next trigger fire times} JSON resolution.
   */
  @HandlesEvent( "listNextFireTimes2" )
  public Resolution onListNextFireTimes2()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId } );
    }

    // No existence check is made here. Fire times are computed from the submitted trigger itself,
    // so an unsaved or edited trigger can be previewed.
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // The submitted trigger is passed to the service, not looked up by name, so its values may
    // differ from those stored in the scheduler.
    List<Calendar> nextTimes = quartzSchedulerService.getTriggerNextFireTimes( connection,
                                                                               trigger,
                                                                               maxResults );

    List<JsonDataMap> jsNextTimes = new ArrayList<JsonDataMap>( nextTimes.size() );
    for ( Calendar nextTime : nextTimes )
    {
      JsonDataMap jsNextTime = new JsonDataMap();
      jsNextTime.put( "value", nextTime );

      jsNextTimes.add( jsNextTime );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    DataFiltering filtering = new DataFiltering( filter );
    jsNextTimes = filtering.apply( jsNextTimes );

    // The total counts filtered fire times before paging.
    jsRoot.put( "total", jsNextTimes.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsNextTimes = sorting.apply( jsNextTimes );

    DataPaging paging = new DataPaging( startAt, limit );
    jsNextTimes = paging.apply( jsNextTimes );

    jsRoot.put( "data", jsNextTimes );

    return createJsonResolution( jsRoot );
  }

  /**
   * Validates the end time and, for cron triggers, the cron expression of the trigger,
   * adding a field validation error for the first problem found.
   *
   * @param trigger the trigger to validate.
   * @return {@code true} if the trigger is valid, {@code false} otherwise.
   */
  private <T extends QuartzTrigger> boolean validateTrigger( T trigger )
  {
    // Checks stop at the first problem, so at most one field error is added per call.
    // A trigger without a start time starts now.
    Calendar startTime = trigger.getStartTime() == null ? Calendar.getInstance() : trigger.getStartTime();
    Calendar endTime = trigger.getEndTime();

    // A null end time means the trigger has no end and skips this check. Otherwise the end must be
    // strictly after the start; an end equal to the start is rejected. For example, start 10:00
    // and end 10:00 fail, while start 10:00 and end 10:01 pass.
    if ( endTime != null && !endTime.after( startTime ) )
    {
      // The error arguments are the end and start times as Date values, in that order.
      addLocalizedFieldValidationError( "endTime",
                                        "mustBeAfterStartTime",
                                        new Object[]{ endTime.getTime(), startTime.getTime() } );
      return false;
    }

    // Only cron triggers get an expression check. Other trigger types pass once the end time check
    // succeeds.
    if ( trigger instanceof QuartzCronTrigger )
    {
      QuartzCronTrigger cronTrigger = (QuartzCronTrigger) trigger;
      String cronExpression = cronTrigger.getCronExpression();

      try
      {
        // Quartz's CronExpression.validateExpression throws ParseException for an expression it
        // cannot parse. The trigger is accepted only if it returns normally.
        CronExpression.validateExpression( cronExpression );
      }
      catch ( ParseException e )
      {
        // The root cause's localized message is shown to the user beside the rejected expression.
        String rootCauseMsg = CommonUtils.getRootCause( e ).getLocalizedMessage();
        // The error arguments are the rejected expression followed by the parser's message.
        addLocalizedFieldValidationError( "cronExpression", "invalidValue", new Object[]{ cronExpression, rootCauseMsg } );
        return false;
      }
    }

    return true;
  }
}
