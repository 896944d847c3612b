/*
 * Serves two Stripes events for Quartz trigger execution statistics on one scheduler connection:
 * listPeriods returns the time periods for which statistics can be listed, and chartData returns
 * the data points of one trigger within one period. Both events first resolve the connection
 * through SchedulerActionUtils and answer with a "connectionNotFound" JSON error when the lookup
 * yields null. listPeriods asks the statistics service for periods up to a configured maximum per
 * period length, converts them to JSON maps, then filters, counts, sorts and pages them in that
 * order. chartData loads the trigger's data and formats its timestamps in the agent's time zone,
 * returning the whole list without filtering or paging. Services are injected by name through
 * Stripes' SpringBean integration, and request fields are bound and validated per event.
 */
package com.selnotec.web.extjs.scheduler.quartz.stats;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.ActionException;
import com.selnotec.common.web.stripes.action.data.DataFilter;
import com.selnotec.common.web.stripes.action.data.DataFiltering;
import com.selnotec.common.web.stripes.action.data.DataPaging;
import com.selnotec.common.web.stripes.action.data.DataSorter;
import com.selnotec.common.web.stripes.action.data.DataSorting;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataFilterTypeConverter;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataSorterTypeConverter;
import com.selnotec.core.IAgentService;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.scheduler.quartz.stats.IQuartzExecStatisticsService;
import com.selnotec.core.util.ChartTimePeriodHelper;
import com.selnotec.domain.model.common.TimePeriodLength;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.stats.QuartzExecStatData;
import com.selnotec.domain.model.scheduler.quartz.stats.TriggerStatisticsType;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.type.FixedTimePeriod;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

/**
 * Handles Quartz trigger execution statistics related requests.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( value = "/scheduler/quartz/stats/TriggerStatistics.action" )
public class TriggerStatisticsAction extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( TriggerStatisticsAction.class );

  @SpringBean( value = "agentService" )
  private IAgentService agentService;

  @SpringBean( value = "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  @SpringBean( value = "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  // ~ request parameters ----------------------------------------------------------------------------------------------

  @Validate( required = true, on = { "listPeriods", "chartData" } )
  private Long connectionId;

  /**
   * Passed to SchedulerActionUtils by both events to resolve connectionId into a
   * SchedulerConnection.
   */
  @SpringBean( value = "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Parsed by ExtJsDataFilterTypeConverter; only listPeriods uses it, applying it to the converted
   * JSON period maps before the total is counted.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  @SpringBean( value = "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Optional page size for listPeriods, handed to DataPaging together with startAt; it may be null
   * when the client sends no paging.
   */
  @Validate
  private Integer limit;

  @SpringBean( value = "messageSource" )
  private MessageSource messageSource;

  /**
   * Required by both events: listPeriods uses it to pick the statistics.maxPeriods config key, and
   * chartData uses it to select the data granularity and build the ChartTimePeriodHelper.
   */
  @Validate( required = true, on = { "listPeriods", "chartData" } )
  private TimePeriodLength periodLength;

  /**
   * Required only for chartData, where it names the start of the single period whose data points
   * are fetched.
   */
  @Validate( required = true, on = "chartData" )
  private Date periodStart;

  @SpringBean( value = "quartzExecStatisticsService" )
  private IQuartzExecStatisticsService quartzExecStatisticsService;

  /**
   * Parsed by ExtJsDataSorterTypeConverter; listPeriods applies it together with the request
   * locale after filtering.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Optional paging offset for listPeriods, paired with limit in DataPaging.
   */
  @Validate
  private Integer startAt;

  /**
   * Selects the statistics kind; both events switch on it and throw ActionException for any value
   * besides TRIGGER_EXEC_COUNT and TRIGGER_EXEC_TIME.
   */
  @Validate( required = true, on = { "listPeriods", "chartData" } )
  private TriggerStatisticsType statisticsType;

  /**
   * trim = false makes Stripes bind the value unchanged, so a group name with leading or trailing
   * spaces is passed to the service exactly as sent.
   */
  @Validate( required = true, trim = false, on = { "chartData" } )
  private String triggerGroupName;

  /**
   * Bound untrimmed like triggerGroupName, so the name reaches the statistics service exactly as
   * the client sent it.
   */
  @Validate( required = true, trim = false, on = { "chartData" } )
  private String triggerName;

  // ~ getter / setter methods -----------------------------------------------------------------------------------------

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

  public Integer getLimit()
  {
    return limit;
  }

  public void setLimit( Integer limit )
  {
    this.limit = limit;
  }

  public TimePeriodLength getPeriodLength()
  {
    return periodLength;
  }

  public void setPeriodLength( TimePeriodLength periodLength )
  {
    this.periodLength = periodLength;
  }

  public Date getPeriodStart()
  {
    return periodStart;
  }

  public void setPeriodStart( Date periodStart )
  {
    this.periodStart = periodStart;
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

  public TriggerStatisticsType getStatisticsType()
  {
    return statisticsType;
  }

  public void setStatisticsType( TriggerStatisticsType statisticsType )
  {
    this.statisticsType = statisticsType;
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

  // ~ event handler methods -------------------------------------------------------------------------------------------

  /**
   * Returns trigger statistics data points.
   *
   * @return the trigger statistics data points.
   */
  @HandlesEvent( "chartData" )
  public Resolution onChartData()
  {
    // Look the connection up and check with the connection
    // management service whether we have a connection with the agent
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                 connectionId );
    // A null lookup ends the request with the "connectionNotFound" application error, passing the
    // id as message argument; connectionId is non-null here because validation requires it for
    // this event.
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    List<JsonDataMap> jsChartDataList;

    // Dispatches on the requested kind; an unhandled kind raises ActionException instead of
    // returning an empty chart.
    switch ( statisticsType )
    {
      case TRIGGER_EXEC_COUNT:
        jsChartDataList = getTriggerExecCountChartData( connection, triggerGroupName, triggerName,
                                                        periodLength, periodStart );
        break;

      case TRIGGER_EXEC_TIME:
        jsChartDataList = getTriggerExecTimeChartData( connection, triggerGroupName, triggerName,
                                                       periodLength, periodStart );
        break;

      default:
        throw new ActionException( "Unexpected trigger statistics type: " + statisticsType );
    }

    // Prepare the JSON response
    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    // total is the full list size, since chart data is neither filtered nor paged here, unlike the
    // period list.
    jsRoot.put( "total", jsChartDataList.size() );
    jsRoot.put( "data", jsChartDataList );

    // The root map carries success, total and data, the same shape listPeriods produces.
    return createJsonResolution( jsRoot );
  }

  /**
   * Returns the list of available time periods the desired statistics data can be listed for.
   *
   * @return the list of available time periods the desired statistics data can be listed for.
   */
  @HandlesEvent( "listPeriods" )
  public Resolution onListPeriods()
  {
    // Look the connection up and check with the connection
    // management service whether we have a connection with the agent
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService,
                                                                                 connectionId );
    // Same connection guard as chartData, so an unknown id yields "connectionNotFound" before any
    // statistics lookup.
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // Look up the available time periods
    List<FixedTimePeriod> timePeriods = getAvailableTimePeriods( connection, statisticsType, periodLength );

    // Build the root JSON object
    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    // Convert the time periods to JSON objects
    List<JsonDataMap> jsTimePeriods = new ArrayList<JsonDataMap>( timePeriods.size() );
    // Each period is converted with the message source and request locale, so the labels in the
    // JSON maps are localized.
    for ( FixedTimePeriod timePeriod : timePeriods )
    {
      JsonDataMap jsTimePeriod = jsonConverterService.convertTimePeriod( timePeriod, messageSource, getLocale() );
      jsTimePeriods.add( jsTimePeriod );
    }

    // Apply data filter
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering runs on the converted JSON maps, before total is recorded, so the count reflects
    // only periods matching the client's filter.
    jsTimePeriods = filtering.apply( jsTimePeriods );

    // total is taken before sorting and paging, so it stays the full filtered count even when data
    // holds only one page.
    jsRoot.put( "total", jsTimePeriods.size() );

    // Apply sorter
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting precedes paging, so each page is a slice of the already sorted list rather than a
    // sorted slice.
    jsTimePeriods = sorting.apply( jsTimePeriods );

    // Apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    // Paging is last; with startAt and limit both null, DataPaging receives no bounds from the
    // request.
    jsTimePeriods = paging.apply( jsTimePeriods );

    jsRoot.put( "data", jsTimePeriods );

    return createJsonResolution( jsRoot );
  }

  // ~ private methods -------------------------------------------------------------------------------------------------

  private List<FixedTimePeriod> getAvailableTimePeriods( SchedulerConnection connection,
                                                         TriggerStatisticsType statisticsType,
                                                         TimePeriodLength periodLength )
  {
    List<FixedTimePeriod> timePeriods;

    // Both supported kinds share one period source, the execution statistics service, capped by
    // getMaxPeriods; any other kind throws ActionException.
    switch ( statisticsType )
    {
      case TRIGGER_EXEC_COUNT:
      case TRIGGER_EXEC_TIME:
        // The cap depends only on the period length, not on the statistics kind.
        int maxPeriods = getMaxPeriods( periodLength );
        timePeriods = quartzExecStatisticsService.getAvailableTimePeriods( connection, periodLength, maxPeriods );
        break;

      default:
        throw new ActionException( "Unexpected trigger statistics type: " + statisticsType );
    }

    return timePeriods;
  }

  /**
   * Maps each period length to its config key, for example DAY reads statistics.maxPeriods.day and
   * QUARTER reads statistics.maxPeriods.quarter; a length outside the six handled values throws
   * ActionException.
   */
  private int getMaxPeriods( TimePeriodLength periodLength )
  {
    switch ( periodLength )
    {
      case HOUR:
        return applicationConfigService.getInteger( "statistics.maxPeriods.hour" );

      case DAY:
        return applicationConfigService.getInteger( "statistics.maxPeriods.day" );

      case WEEK:
        return applicationConfigService.getInteger( "statistics.maxPeriods.week" );

      case MONTH:
        return applicationConfigService.getInteger( "statistics.maxPeriods.month" );

      case QUARTER:
        return applicationConfigService.getInteger( "statistics.maxPeriods.quarter" );

      case YEAR:
        return applicationConfigService.getInteger( "statistics.maxPeriods.year" );

      default:
        throw new ActionException( "Unexpected period length: " + periodLength );
    }
  }

  /**
   * Fetches the trigger's execution data for the period of the given length starting at
   * periodStart, then has the JSON converter turn it into chart points using a
   * ChartTimePeriodHelper and a timestamp format.
   */
  private List<JsonDataMap> getTriggerExecCountChartData( SchedulerConnection connection,
                                                          String triggerGroupName,
                                                          String triggerName,
                                                          TimePeriodLength periodLength,
                                                          Date periodStart )
  {
    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getExecStatDataForTrigger(
        connection, triggerGroupName, triggerName, periodLength, periodStart );
    // The helper is built from the period length, locale and message source, and goes to the
    // converter along with the data.
    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(),
                                                                                messageSource );

    // The timestamp format is looked up per connection and locale from the connection config
    // service, not from the application-wide config.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat",
                                                                       getLocale(), connection.getId() );
    // Get the time zone from the agent and set it to the date formatter
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).
        getTimeZone().getId() );
    // Setting the agent's time zone makes timestamps render in the scheduler host's zone rather
    // than the web server's; TimeZone.getTimeZone returns GMT for an id the JVM does not
    // recognize.
    timestampFormat.setTimeZone( agentTimeZone );

    // The converter receives the raw data list, the period helper and the zone-adjusted format,
    // and returns one JSON map per data point.
    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  /**
   * Makes the same service call, the same time-zone setup and the same conversion with the same
   * arguments as getTriggerExecCountChartData.
   */
  private List<JsonDataMap> getTriggerExecTimeChartData( SchedulerConnection connection,
                                                         String triggerGroupName,
                                                         String triggerName,
                                                         TimePeriodLength periodLength,
                                                         Date periodStart )
  {
    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getExecStatDataForTrigger(
        connection, triggerGroupName, triggerName, periodLength, periodStart );
    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(),
                                                                                messageSource );

    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat",
                                                                       getLocale(), connection.getId() );
    // Get the time zone from the agent and set it to the date formatter
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).
        getTimeZone().getId() );
    // As in the count variant, timestamps are shown in the agent's time zone.
    timestampFormat.setTimeZone( agentTimeZone );

    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }
}
