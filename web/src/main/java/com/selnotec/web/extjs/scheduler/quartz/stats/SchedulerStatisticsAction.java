/*
 * Serves two Stripes AJAX events that return Quartz scheduler execution statistics as ExtJS-style
 * JSON. "listPeriods" gets the available time periods for a scheduler connection from the
 * statistics service, limited by a configured cap for each period length. It converts them to JSON
 * maps, then filters, counts, sorts and pages them using the request parameters. "chartData"
 * resolves the same connection and dispatches on the statistics type to one of eight private
 * builders. Each builder fetches stat data for the chosen period and converts it with a chart
 * period helper and a per-connection timestamp format set to the agent's time zone. Stripes binds
 * and validates the request fields before either handler runs, and both handlers answer with an
 * application error when the connection id does not resolve.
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
import com.selnotec.domain.model.scheduler.quartz.stats.QuartzSchedulerStatisticsType;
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
 * The {@code SchedulerStatisticsAction} renders various aggregated Quartz Scheduler execution statistics.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( "/scheduler/quartz/stats/SchedulerStatistics.action" )
public class SchedulerStatisticsAction
    extends SelnoTecExtJsAjaxActionBase
{
  private final static Logger log = LoggerFactory.getLogger( SchedulerStatisticsAction.class );

  @SpringBean( "agentService" )
  private IAgentService agentService;

  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  @SpringBean( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  /**
   * Required by both events, so Stripes validation rejects a request without it before a handler
   * runs; this is why the handlers can call toString on it without a null check.
   */
  @Validate( required = true, on = { "listPeriods", "chartData" } )
  private Long connectionId;

  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Built from the ExtJS filter request parameter by the named converter; only the period list
   * applies it, and chart data ignores it.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Page size for the period list, used together with startAt; chart data is never paged.
   */
  @Validate
  private Integer limit;

  @SpringBean( "messageSource" )
  private MessageSource messageSource;

  /**
   * Chooses both the maximum-period config key in getMaxPeriods and the granularity of the chart
   * period helper in every chart builder.
   */
  @Validate( required = true, on = { "listPeriods", "chartData" } )
  private TimePeriodLength periodLength;

  /**
   * Required only for chartData, because listPeriods returns all candidate periods and the client
   * then picks one of them as this start.
   */
  @Validate( required = true, on = "chartData" )
  private Date periodStart;

  @SpringBean( "quartzExecStatisticsService" )
  private IQuartzExecStatisticsService quartzExecStatisticsService;

  /**
   * Built from the ExtJS sort parameter by the named converter; applied to the period list after
   * the total has been counted.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Offset of the first period returned in a page of the period list.
   */
  @Validate
  private Integer startAt;

  /**
   * Drives the dispatch in both handlers; each switch throws ActionException for a constant it
   * does not handle.
   */
  @Validate( required = true, on = { "listPeriods", "chartData" } )
  private QuartzSchedulerStatisticsType statisticsType;

  /**
   * Constructs a new {@code SchedulerStatisticsAction}.
   */
  public SchedulerStatisticsAction()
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

  public QuartzSchedulerStatisticsType getStatisticsType()
  {
    return statisticsType;
  }

  public void setStatisticsType( QuartzSchedulerStatisticsType statisticsType )
  {
    this.statisticsType = statisticsType;
  }

  /**
   * Builds the chart series for one period of one statistics type and returns the full list
   * without filtering, sorting or paging.
   */
  @HandlesEvent( "chartData" )
  public Resolution onChartData()
  {
    // A null result means the id does not map to a scheduler connection, and the client receives a
    // "connectionNotFound" error that carries the id as its argument.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    List<JsonDataMap> jsChartDataList;

    // The type selects which of the eight builders runs; all of them take the same connection,
    // period length and period start.
    switch ( statisticsType )
    {
      case JOB_EXEC_COUNT:
        jsChartDataList = getJobExecCountChartData( connection, periodLength, periodStart );
        break;

      // Calls the same service method with the same arguments as the JOB_EXEC_COUNT builder, so
      // both types receive identical data lists.
      case JOB_EXEC_TIME:
        jsChartDataList = getJobExecTimeChartData( connection, periodLength, periodStart );
        break;
      
      // The six top-N cases each read their own configured result limit before querying the
      // service.
      case TOP_MOST_FREQ_EXEC_JOBS:
        jsChartDataList = getMostFrequentlyExecutedJobsChartData( connection, periodLength, periodStart );
        break;

      case TOP_FASTEST_EXEC_JOBS:
        jsChartDataList = getFastestExecutedJobsChartData( connection, periodLength, periodStart );
        break;

      case TOP_SLOWEST_EXEC_JOBS:
        jsChartDataList = getSlowestExecutedJobsChartData( connection, periodLength, periodStart );
        break;

      case TOP_MOST_FREQ_EXEC_TRIGGERS:
        jsChartDataList = getMostFrequentlyExecutedTriggersChartData( connection, periodLength, periodStart );
        break;

      case TOP_FASTEST_EXEC_TRIGGERS:
        jsChartDataList = getFastestExecutedTriggersChartData( connection, periodLength, periodStart );
        break;

      case TOP_SLOWEST_EXEC_TRIGGERS:
        jsChartDataList = getSlowestExecutedTriggersChartData( connection, periodLength, periodStart );
        break;

      // Reached only for a constant not listed above; the exception replaces a JSON error
      // response.
      default:
        throw new ActionException( "Unexpected scheduler statistics type: " + statisticsType );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    // The total is the size of the whole converted list, because the chart data is not paged.
    jsRoot.put( "total", jsChartDataList.size() );
    jsRoot.put( "data", jsChartDataList );

    return createJsonResolution( jsRoot );
  }

  /**
   * Lists the selectable periods for a connection, statistics type and period length as a pageable
   * ExtJS store response.
   */
  @HandlesEvent( "listPeriods" )
  public Resolution onListPeriods()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // For every statistics type currently handled, the list depends only on the connection and the
    // period length.
    List<FixedTimePeriod> timePeriods = getAvailableTimePeriods( connection, statisticsType, periodLength );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // Presized to the raw period count; filtering can shrink the list but never grow it.
    List<JsonDataMap> jsTimePeriods = new ArrayList<JsonDataMap>( timePeriods.size() );

    for ( FixedTimePeriod timePeriod : timePeriods )
    {
      // Each period is converted with the request locale and the message source, so the labels
      // come out localized before any filtering or sorting acts on them.
      JsonDataMap jsTimePeriod = jsonConverterService.convertTimePeriod( timePeriod, messageSource, getLocale() );
      jsTimePeriods.add( jsTimePeriod );
    }

    // Filtering must come before the count, so that the pager sees only the periods that matched.
    DataFiltering filtering = new DataFiltering( filter );
    jsTimePeriods = filtering.apply( jsTimePeriods );

    // Counted after filtering but before paging. For example, 30 periods of which 12 match the
    // filter, with startAt 0 and limit 5, give total 12 and 5 data entries.
    jsRoot.put( "total", jsTimePeriods.size() );

    // Sorting does not change the count; it uses the request locale, so text fields order by that
    // locale's rules.
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsTimePeriods = sorting.apply( jsTimePeriods );

    // Paging comes last, so that a page is a slice of the filtered and sorted list.
    DataPaging paging = new DataPaging( startAt, limit );
    jsTimePeriods = paging.apply( jsTimePeriods );

    jsRoot.put( "data", jsTimePeriods );

    return createJsonResolution( jsRoot );
  }

  /**
   * Gets the periods offered for a statistics type; all eight types share the same service call
   * and differ only in the period cap derived from periodLength.
   */
  private List<FixedTimePeriod> getAvailableTimePeriods( SchedulerConnection connection, QuartzSchedulerStatisticsType statisticsType,TimePeriodLength periodLength )
  {
    switch ( statisticsType )
    {
      case JOB_EXEC_COUNT:
      case JOB_EXEC_TIME:
      case TOP_MOST_FREQ_EXEC_JOBS:
      case TOP_FASTEST_EXEC_JOBS:
      case TOP_SLOWEST_EXEC_JOBS:
      case TOP_MOST_FREQ_EXEC_TRIGGERS:
      case TOP_FASTEST_EXEC_TRIGGERS:
      case TOP_SLOWEST_EXEC_TRIGGERS:
        // For example, a DAY period length reads "statistics.maxPeriods.day", and that value, say
        // 30, is passed to the service as the period cap.
        int maxPeriods = getMaxPeriods( periodLength );
        return quartzExecStatisticsService.getAvailableTimePeriods( connection, periodLength, maxPeriods );

      default:
        throw new ActionException( "Unexpected scheduler statistics type: " + statisticsType );
    }
  }

  /**
   * Every chart builder follows the same order: fetch the stat data, build the period helper, load
   * the connection's timestamp format, give it the agent's time zone, then convert. The top-N
   * builders first read a result limit from the application config.
   */
  private List<JsonDataMap> getFastestExecutedJobsChartData( SchedulerConnection connection, TimePeriodLength periodLength, Date periodStart )
  {
    Integer maxResults = applicationConfigService.getInteger( "quartz.statistics.scheduler.topFastestExecutedJobs.maxResults" );

    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getFastestExecutedJobs( connection, periodLength, periodStart, maxResults );

    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );
    // The format is looked up per connection and per locale, so each connection can have its own
    // timestamp pattern.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(), connection.getId() );
    // The time zone is taken from the agent info reached through the connection's remote JMX
    // service and rebuilt from its id, so timestamps render in the agent's zone rather than the
    // web server's.
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    // This must happen before conversion, because the converter formats timestamps with this
    // format.
    timestampFormat.setTimeZone( agentTimeZone );

    // The converter receives both the period helper, which labels periods, and the timestamp
    // format, which renders instants.
    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  /**
   * Same pipeline as the fastest-jobs builder, but it ranks triggers and reads the
   * trigger-specific result limit.
   */
  private List<JsonDataMap> getFastestExecutedTriggersChartData( SchedulerConnection connection, TimePeriodLength periodLength, Date periodStart )
  {
    Integer maxResults = applicationConfigService.getInteger( "quartz.statistics.scheduler.topFastestExecutedTriggers.maxResults" );

    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getFastestExecutedTriggers( connection, periodLength, periodStart, maxResults );

    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(), connection.getId() );
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    timestampFormat.setTimeZone( agentTimeZone );

    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  /**
   * Takes the whole scheduler's stat data for the period with no result limit, unlike the top-N
   * builders.
   */
  private List<JsonDataMap> getJobExecCountChartData( SchedulerConnection connection, TimePeriodLength periodLength, Date periodStart )
  {
    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getExecStatDataForScheduler( connection, periodLength, periodStart );

    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(), connection.getId() );
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    timestampFormat.setTimeZone( agentTimeZone );

    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  /**
   * Has the same body as getJobExecCountChartData and fetches the same data.
   */
  private List<JsonDataMap> getJobExecTimeChartData( SchedulerConnection connection, TimePeriodLength periodLength, Date periodStart )
  {
    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getExecStatDataForScheduler( connection, periodLength, periodStart );

    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(), connection.getId() );
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    timestampFormat.setTimeZone( agentTimeZone );

    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  /**
   * Maps each of the six period lengths to its own cap key in the application config; any other
   * value throws ActionException.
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
   * Top-N builder for jobs ranked by execution frequency; the limit key it reads is separate from
   * the trigger limit key, so the two can be set independently.
   */
  private List<JsonDataMap> getMostFrequentlyExecutedJobsChartData( SchedulerConnection connection, TimePeriodLength periodLength, Date periodStart )
  {
    Integer maxResults = applicationConfigService.getInteger( "quartz.statistics.scheduler.topMostFrequentlyExecutedJobs.maxResults" );

    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getMostFrequentlyExecutedJobs( connection, periodLength, periodStart, maxResults );

    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(), connection.getId() );
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    timestampFormat.setTimeZone( agentTimeZone );

    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  /**
   * Top-N builder for triggers ranked by execution frequency; the rest of the pipeline matches the
   * job variant.
   */
  private List<JsonDataMap> getMostFrequentlyExecutedTriggersChartData( SchedulerConnection connection, TimePeriodLength periodLength, Date periodStart )
  {
    Integer maxResults = applicationConfigService.getInteger( "quartz.statistics.scheduler.topMostFrequentlyExecutedTriggers.maxResults" );

    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getMostFrequentlyExecutedTriggers( connection, periodLength, periodStart, maxResults );

    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(), connection.getId() );
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    timestampFormat.setTimeZone( agentTimeZone );

    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  /**
   * Top-N builder for the slowest jobs, with its own configured result limit.
   */
  private List<JsonDataMap> getSlowestExecutedJobsChartData( SchedulerConnection connection, TimePeriodLength periodLength, Date periodStart )
  {
    Integer maxResults = applicationConfigService.getInteger( "quartz.statistics.scheduler.topSlowestExecutedJobs.maxResults" );

    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getSlowestExecutedJobs( connection, periodLength, periodStart, maxResults );

    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(), connection.getId() );
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    timestampFormat.setTimeZone( agentTimeZone );

    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  /**
   * Top-N builder for the slowest triggers; the last of the eight, and like the others it sets the
   * agent time zone before converting.
   */
  private List<JsonDataMap> getSlowestExecutedTriggersChartData( SchedulerConnection connection, TimePeriodLength periodLength, Date periodStart )
  {
    Integer maxResults = applicationConfigService.getInteger( "quartz.statistics.scheduler.topSlowestExecutedTriggers.maxResults" );

    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getSlowestExecutedTriggers( connection, periodLength, periodStart, maxResults );

    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(), connection.getId() );
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    timestampFormat.setTimeZone( agentTimeZone );

    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }
}
