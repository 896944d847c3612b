/*
 * Lists recent missed Quartz trigger firings as JSON for an ExtJS client, for one job, one trigger
 * or a whole scheduler connection. Stripes binds request parameters onto the fields through their
 * setters before the handler for the event runs. Each handler looks up the connection by id, reads
 * the application time zone, and asks the misfire service for records bounded by maxFetchDate,
 * maxFetchSize and filterQuery. It then converts each record to a JSON map, filters, counts, sorts
 * and pages that list in memory, and returns success, total and data. A filter query parse failure
 * becomes an application error response; any other runtime exception propagates.
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.debug.StopWatch;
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
import com.selnotec.core.scheduler.quartz.misfire.IQuartzMisfiredTriggerService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzMisfiredTrigger;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.type.TimePeriod;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.ActionUtils;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Recent missed Quartz triggers management actions.
 * <p/>
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding(value = "/scheduler/quartz/MisfiredTrigger.action")
public class MisfiredTriggerAction
  extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( MisfiredTriggerAction.class );

  /**
   * Required by all three events, so Stripes validation rejects a request without it before any
   * handler body runs.
   */
  @Validate( required = true, on = { "listForJob", "listForTrigger", "listForScheduler" } )
  private Long connectionId;

  /**
   * Required only for listForJob; trim = false keeps any leading or trailing whitespace, so the
   * name reaches the service exactly as sent.
   */
  @Validate( required = true, trim = false, on = "listForJob" )
  private String jobGroupName;

  @Validate( required = true, trim = false, on = "listForJob" )
  private String jobName;

  /**
   * Required only for listForTrigger; like the job fields, it is left untrimmed.
   */
  @Validate( required = true, trim = false, on = "listForTrigger" )
  private String triggerGroupName;

  @Validate( required = true, trim = false, on = "listForTrigger" )
  private String triggerName;

  /**
   * Optional. It becomes the first bound of TimePeriod.create with a null second bound, read in
   * the application time zone. A null value is passed through as is.
   */
  @Validate
  private Date maxFetchDate;

  /**
   * Optional cap handed straight to the service; null is passed through unchanged.
   */
  @Validate
  private Integer maxFetchSize;

  private String filterQuery;

  /**
   * Paging offset, applied only after filtering and sorting.
   */
  @Validate
  private Integer startAt;

  /**
   * Page size used with startAt once filtering and sorting are done.
   */
  @Validate
  private Integer limit;

  /**
   * Parsed from ExtJS request format and applied to the converted JSON maps, so its property names
   * must match keys produced by convertQuartzMisfiredTrigger, not fields of QuartzMisfiredTrigger.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * Parsed from ExtJS format and applied to the converted JSON maps with the request locale, after
   * filtering and before paging.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Supplies the "timeZone" setting that each handler reads on every request.
   */
  @SpringBean( value = "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  @SpringBean( value = "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @SpringBean( value = "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  @SpringBean( value = "quartzMisfiredTriggerService" )
  private IQuartzMisfiredTriggerService quartzMisfiredTriggerService;

  //==================================================================================================================
  // Constructors
  //==================================================================================================================

  public MisfiredTriggerAction()
  {
  }

  //==================================================================================================================
  // Getters & setters
  //==================================================================================================================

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

  public Date getMaxFetchDate()
  {
    return maxFetchDate;
  }

  public void setMaxFetchDate( Date maxFetchDate )
  {
    this.maxFetchDate = maxFetchDate;
  }

  public Integer getMaxFetchSize()
  {
    return maxFetchSize;
  }

  public void setMaxFetchSize( Integer maxFetchSize )
  {
    this.maxFetchSize = maxFetchSize;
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

  //==================================================================================================================
  // Action event handler methods
  //==================================================================================================================

  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    // The lookup goes through SchedulerActionUtils with the injected connection service. A null
    // result means no such connection, and the handler stops there.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      // The missing id is passed as the message argument, so the client can show which connection
      // was not found.
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise. The same zone is
    // used both to build the period and as the service's own time-zone argument.
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    List<QuartzMisfiredTrigger> misfiredTriggers;

    try
    {
      // The service does the fetch-side narrowing by job, period, size cap and filter query.
      // Everything after this point works only on the list it returns.
      misfiredTriggers = quartzMisfiredTriggerService.getMisfiredTriggersForJob( connection,
                                                                                 jobGroupName,
                                                                                 jobName,
                                                                                 TimePeriod.create( maxFetchDate, null, timeZone ),
                                                                                 maxFetchSize,
                                                                                 filterQuery,
                                                                                 timeZone );
    }
    catch ( RuntimeException e )
    {
      // Only filter query parse errors are caught here. The parser message is HTML-escaped before
      // it goes into the error, so a message containing "<" reaches the client as "&lt;".
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError",
                                                     new Object[] { StringEscapeUtils.
                                                       escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        // Any other runtime failure is rethrown unchanged and left to the framework.
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // The list is sized to the fetched count, which is also the most entries it can hold before
    // filtering.
    List<JsonDataMap> jsMisfiredTriggers = new ArrayList<JsonDataMap>( misfiredTriggers.size() );
    for ( QuartzMisfiredTrigger misfiredTrigger : misfiredTriggers )
    {
      JsonDataMap jsMisfiredTrigger = jsonConverterService.convertQuartzMisfiredTrigger( misfiredTrigger, null );
      jsMisfiredTriggers.add( jsMisfiredTrigger );
    }

    // Filtering runs before the total is taken, so total counts every record that passes the
    // filter across all pages. For example, if 120 records are converted and 45 pass, total is 45
    // and not 120.
    DataFiltering filtering = new DataFiltering( filter );
    jsMisfiredTriggers = filtering.apply( jsMisfiredTriggers );

    // The total is recorded before paging so the client can compute page counts from it.
    jsRoot.put( "total", jsMisfiredTriggers.size() );

    // Sorting uses the request locale and runs before paging, so each page is cut from the fully
    // sorted list.
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsMisfiredTriggers = sorting.apply( jsMisfiredTriggers );

    DataPaging paging = new DataPaging( startAt, limit );
    jsMisfiredTriggers = paging.apply( jsMisfiredTriggers );

    // Only the paged slice goes into data, while total keeps the filtered count.
    jsRoot.put( "data", jsMisfiredTriggers );

    return createJsonResolution( jsRoot );
  }

  /**
   * Follows the same flow as listForJob, but the service narrows by trigger group and trigger name
   * instead of job.
   */
  @HandlesEvent( "listForTrigger" )
  public Resolution onListForTrigger()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    // Unknown connection ids get the same connectionNotFound error as in the other handlers.
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    List<QuartzMisfiredTrigger> misfiredTriggers;

    try
    {
      // Beyond the trigger identifiers, it takes the same period, size cap, filter query and zone
      // arguments as the job variant.
      misfiredTriggers = quartzMisfiredTriggerService.getMisfiredTriggersForTrigger( connection,
                                                                                     triggerGroupName,
                                                                                     triggerName,
                                                                                     TimePeriod.create( maxFetchDate, null, timeZone ),
                                                                                     maxFetchSize,
                                                                                     filterQuery,
                                                                                     timeZone );
    }
    catch ( RuntimeException e )
    {
      // Parse errors are reported with the same escaped message as in listForJob; other failures
      // propagate.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError",
                                                     new Object[] { StringEscapeUtils.
                                                       escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // Conversion, filtering, counting, sorting and paging follow the same order as listForJob, for
    // the same reasons.
    List<JsonDataMap> jsMisfiredTriggers = new ArrayList<JsonDataMap>( misfiredTriggers.size() );
    for ( QuartzMisfiredTrigger misfiredTrigger : misfiredTriggers )
    {
      JsonDataMap jsMisfiredTrigger = jsonConverterService.convertQuartzMisfiredTrigger( misfiredTrigger, null );
      jsMisfiredTriggers.add( jsMisfiredTrigger );
    }

    DataFiltering filtering = new DataFiltering( filter );
    jsMisfiredTriggers = filtering.apply( jsMisfiredTriggers );

    jsRoot.put( "total", jsMisfiredTriggers.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsMisfiredTriggers = sorting.apply( jsMisfiredTriggers );

    DataPaging paging = new DataPaging( startAt, limit );
    jsMisfiredTriggers = paging.apply( jsMisfiredTriggers );

    jsRoot.put( "data", jsMisfiredTriggers );

    return createJsonResolution( jsRoot );
  }

  /**
   * Covers every misfired trigger of the connection, so no job or trigger names are bound or
   * validated for this event.
   */
  @HandlesEvent( "listForScheduler" )
  public Resolution onListForScheduler()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                  connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // The stopwatch brackets the fetch and then, separately, the conversion, filtering, sorting
    // and paging stages.
    StopWatch sw = new StopWatch().start();

    List<QuartzMisfiredTrigger> misfiredTriggers;

    try
    {
      // The service receives only the period, size cap, filter query and zone, with no name
      // narrowing.
      misfiredTriggers = quartzMisfiredTriggerService.getMisfiredTriggersForScheduler( connection,
                                                                                       TimePeriod.create( maxFetchDate, null, timeZone ),
                                                                                       maxFetchSize,
                                                                                       filterQuery,
                                                                                       timeZone );
    }
    catch ( RuntimeException e )
    {
      // Parse errors get the same escaped filterQueryParseError response as in the other handlers.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError",
                                                     new Object[] { StringEscapeUtils.
                                                       escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    sw.stop();

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // The list is presized to the fetched count, as in the other handlers.
    List<JsonDataMap> jsMisfiredTriggers = new ArrayList<JsonDataMap>( misfiredTriggers.size() );

    sw.start();

    for ( QuartzMisfiredTrigger misfiredTrigger : misfiredTriggers )
    {
      JsonDataMap jsMisfiredTrigger = jsonConverterService.convertQuartzMisfiredTrigger( misfiredTrigger, null );
      jsMisfiredTriggers.add( jsMisfiredTrigger );
    }

    sw.stop();

    DataFiltering filtering = new DataFiltering( filter );
    sw.start();
    // Filtering still precedes the total, so total reflects the filtered records rather than the
    // fetched count.
    jsMisfiredTriggers = filtering.apply( jsMisfiredTriggers );
    sw.stop();

    jsRoot.put( "total", jsMisfiredTriggers.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    sw.start();
    // The sort is applied to the whole filtered list before paging.
    jsMisfiredTriggers = sorting.apply( jsMisfiredTriggers );
    sw.stop();

    DataPaging paging = new DataPaging( startAt, limit );
    sw.start();
    // Paging is the last step; its result is the only list placed in the response.
    jsMisfiredTriggers = paging.apply( jsMisfiredTriggers );
    sw.stop();

    jsRoot.put( "data", jsMisfiredTriggers );

    // The response has the same success, total and data shape as the other two events, so one
    // client reader can handle all three.
    return createJsonResolution( jsRoot );
  }
}
