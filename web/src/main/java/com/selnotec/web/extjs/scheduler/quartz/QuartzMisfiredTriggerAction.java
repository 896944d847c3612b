/*
 * Serves Ajax JSON lists of Quartz misfired triggers for a stored scheduler connection, scoped to
 * one job, one trigger or the whole scheduler. Each of the three handlers takes the same path. It
 * resolves connectionId to a connection or replies "connectionNotFound". It imposes the
 * connection's configured time zone on fetchPeriod and fetches misfired triggers with the period,
 * maxFetchSize and filterQuery. It then renders each result with the connection's timestamp
 * format. Failures that ActionUtils recognizes as filter-query parse errors become a
 * "filterQueryParseError" application error, and other runtime exceptions propagate. The converted
 * rows are then filtered, counted, sorted and paged in memory.
 */
package com.selnotec.web.extjs.scheduler.quartz;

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
import com.selnotec.core.scheduler.quartz.misfire.IQuartzMisfiredTriggerService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzMisfiredTrigger;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.type.TimePeriod;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.common.JsonTimePeriodTypeConverter;
import com.selnotec.web.extjs.ActionUtils;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresAuthentication
@CheckLicense
@UrlBinding("/scheduler/quartz/QuartzMisfiredTrigger.action")
public class QuartzMisfiredTriggerAction extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( QuartzMisfiredTriggerAction.class );

  @SpringBean(value = "jsonConverterService")
  private IJsonConverterService jsonConverterService;

  @SpringBean(value = "connectionManagementService")
  private IConnectionManagementService connectionManagementService;

  @SpringBean(value = "connectionConfigService")
  private IConnectionConfigService connectionConfigService;

  @SpringBean(value = "quartzMisfiredTriggerService")
  private IQuartzMisfiredTriggerService quartzMisfiredTriggerService;

  /**
   * Required for all three list events. The not-found replies call connectionId.toString() and
   * depend on this rule.
   */
  @Validate(required = true, on = { "listForJob", "listForTrigger", "listForScheduler" })
  private Long connectionId;

  /**
   * Required with no event restriction, so every event needs it. It is parsed from JSON by
   * JsonTimePeriodTypeConverter, and each handler mutates it with overrideTimeZone before the
   * fetch.
   */
  @Validate(required = true, converter = JsonTimePeriodTypeConverter.class)
  private TimePeriod fetchPeriod;

  /**
   * jobName and jobGroupName are required only for listForJob and are kept untrimmed.
   */
  @Validate(required = true, trim = false, on = "listForJob")
  private String jobName;

  @Validate(required = true, trim = false, on = "listForJob")
  private String jobGroupName;

  /**
   * triggerName and triggerGroupName are required only for listForTrigger and are kept untrimmed.
   */
  @Validate(required = true, trim = false, on = "listForTrigger")
  private String triggerName;

  @Validate(required = true, trim = false, on = "listForTrigger")
  private String triggerGroupName;

  /**
   * filter and sort act on the converted JSON rows in memory, separately from filterQuery, which
   * goes to the misfire service with the fetch.
   */
  @Validate(converter = ExtJsDataFilterTypeConverter.class)
  private DataFilter filter;

  @Validate(converter = ExtJsDataSorterTypeConverter.class)
  private DataSorter sort;

  @Validate
  private Integer startAt;

  @Validate
  private Integer limit;

  /**
   * Optional, and handed unchanged to the misfire service together with the fetch period.
   */
  @Validate
  private Integer maxFetchSize;

  /**
   * Optional query text passed to the misfire service. When the service fails to parse it, the
   * handlers convert that failure into a filterQueryParseError reply.
   */
  private String filterQuery;

  public QuartzMisfiredTriggerAction()
  {
  }

  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public TimePeriod getFetchPeriod()
  {
    return fetchPeriod;
  }

  public void setFetchPeriod( TimePeriod fetchPeriod )
  {
    this.fetchPeriod = fetchPeriod;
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

  public Integer getMaxFetchSize()
  {
    return maxFetchSize;
  }

  public void setMaxFetchSize( Integer maxFetchSize )
  {
    this.maxFetchSize = maxFetchSize;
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
   * Lists misfires for the job named by jobGroupName and jobName, returning {success, total, data}
   * for an ExtJS store, or an application error for an unknown connection or an unparsable
   * filterQuery.
   */
  @HandlesEvent(value = "listForJob")
  public Resolution onListForJob()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId.toString() } );
    }

    // Reads the connection's "timeZone" setting. The same zone is used for the period override and
    // passed to the service.
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );

    // override the time zone of fatch period 'from' and 'to' dates with the time zone
    // from the Quartz Scheduler connection configuration
    fetchPeriod.overrideTimeZone( timeZone );

    List<QuartzMisfiredTrigger> misfiredTriggers;

    // Only the fetch is wrapped, so a failure during conversion, filtering or paging below is
    // never reported as a filter-query error.
    try
    {
      // get Quartz misfired triggers from the specified Quartz Scheduler connection for the JobDetail specified by name/group
      misfiredTriggers = quartzMisfiredTriggerService.getMisfiredTriggersForJob(
        connection, jobGroupName, jobName, fetchPeriod, maxFetchSize, filterQuery, timeZone );
    }
    catch ( RuntimeException e )
    {
      // Parse errors are recognized on the thrown exception itself, and their message is then
      // HTML-escaped before being placed in the error reply.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // The parser message is HTML-4 escaped, so characters such as < and & arrive as &lt; and
        // &amp;.
        return createJsonApplicationErrorResolution(
          "filterQueryParseError",
          new Object[]{ StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        // Rethrown unchanged, so any failure other than a query parse error leaves the handler as
        // it was raised.
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsMisfiredTriggers = new ArrayList<JsonDataMap>( misfiredTriggers.size() );

    Locale locale = getLocale();
    // The timestamp format depends on both the request locale and the connection's
    // "timestampFormat" setting, and is fetched once for the whole list rather than once per row.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzMisfiredTrigger misfiredTrigger : misfiredTriggers )
    {
      // Dates in each row are rendered with the connection's timestamp format.
      JsonDataMap jsMisfiredTrigger = jsonConverterService.convertQuartzMisfiredTrigger( misfiredTrigger, timestampFormat );
      jsMisfiredTriggers.add( jsMisfiredTrigger );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsMisfiredTriggers = filtering.apply( jsMisfiredTriggers );

    // Counted after filtering and before paging. Example: 40 misfires fetched, filter keeps 9,
    // startAt 5, limit 5 gives total 9 and 4 rows in data.
    jsRoot.put( "total", jsMisfiredTriggers.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( locale, sort );
    jsMisfiredTriggers = sorting.apply( jsMisfiredTriggers );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    // Paging comes last so that it cuts from the filtered, sorted list.
    jsMisfiredTriggers = paging.apply( jsMisfiredTriggers );

    jsRoot.put( "data", jsMisfiredTriggers );

    return createJsonResolution( jsRoot );
  }

  /**
   * Lists misfires across the whole scheduler. No job or trigger names are needed, only
   * connectionId and fetchPeriod.
   */
  @HandlesEvent(value = "listForScheduler")
  public Resolution onListForScheduler()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId.toString() } );
    }

    // As in the other handlers, the connection's zone must be applied to fetchPeriod before the
    // fetch.
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );

    // override the time zone of fatch period 'from' and 'to' dates with the time zone
    // from the Quartz Scheduler connection configuration
    fetchPeriod.overrideTimeZone( timeZone );


    List<QuartzMisfiredTrigger> misfiredTriggers;

    try
    {
      // get Quartz misfired triggers from the specified Quartz Scheduler connection for the whole Quartz Scheduler
      misfiredTriggers = quartzMisfiredTriggerService.getMisfiredTriggersForScheduler(
        connection, fetchPeriod, maxFetchSize, filterQuery, timeZone );
    }
    catch ( RuntimeException e )
    {
      // Same parse-error mapping as onListForJob.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution(
          "filterQueryParseError",
          new Object[]{ StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsMisfiredTriggers = new ArrayList<JsonDataMap>( misfiredTriggers.size() );

    Locale locale = getLocale();
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzMisfiredTrigger misfiredTrigger : misfiredTriggers )
    {
      JsonDataMap jsMisfiredTrigger = jsonConverterService.convertQuartzMisfiredTrigger( misfiredTrigger, timestampFormat );
      jsMisfiredTriggers.add( jsMisfiredTrigger );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsMisfiredTriggers = filtering.apply( jsMisfiredTriggers );

    jsRoot.put( "total", jsMisfiredTriggers.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( locale, sort );
    jsMisfiredTriggers = sorting.apply( jsMisfiredTriggers );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsMisfiredTriggers = paging.apply( jsMisfiredTriggers );

    jsRoot.put( "data", jsMisfiredTriggers );

    return createJsonResolution( jsRoot );
  }

  /**
   * Lists misfires for the trigger named by triggerGroupName and triggerName, with the same reply
   * shape and error cases as onListForJob.
   */
  @HandlesEvent(value = "listForTrigger")
  public Resolution onListForTrigger()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId.toString() } );
    }

    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );

    // override the time zone of fatch period 'from' and 'to' dates with the time zone
    // from the Quartz Scheduler connection configuration
    fetchPeriod.overrideTimeZone( timeZone );

    List<QuartzMisfiredTrigger> misfiredTriggers;

    try
    {
      // Fetches misfired triggers from the connection for the trigger given by group and name.
      misfiredTriggers = quartzMisfiredTriggerService.getMisfiredTriggersForTrigger(
        connection, triggerGroupName, triggerName, fetchPeriod, maxFetchSize, filterQuery, timeZone );
    }
    catch ( RuntimeException e )
    {
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution(
          "filterQueryParseError",
          new Object[]{ StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsMisfiredTriggers = new ArrayList<JsonDataMap>( misfiredTriggers.size() );

    Locale locale = getLocale();
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzMisfiredTrigger misfiredTrigger : misfiredTriggers )
    {
      JsonDataMap jsMisfiredTrigger = jsonConverterService.convertQuartzMisfiredTrigger( misfiredTrigger, timestampFormat );
      jsMisfiredTriggers.add( jsMisfiredTrigger );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsMisfiredTriggers = filtering.apply( jsMisfiredTriggers );

    // The total again reflects the filtered count before paging.
    jsRoot.put( "total", jsMisfiredTriggers.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( locale, sort );
    jsMisfiredTriggers = sorting.apply( jsMisfiredTriggers );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsMisfiredTriggers = paging.apply( jsMisfiredTriggers );

    jsRoot.put( "data", jsMisfiredTriggers );

    return createJsonResolution( jsRoot );
  }
}
