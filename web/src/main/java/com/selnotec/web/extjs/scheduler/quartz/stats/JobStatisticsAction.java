/*
 * Serves JSON for the job execution statistics of one Quartz scheduler connection through two
 * Stripes events. The listPeriods event asks the statistics service for the time periods it can
 * offer, capped by a configured maximum per period length, and returns them localized, filtered,
 * counted, sorted and paged. The chartData event fetches the execution rows for one job over one
 * period and converts them to chart rows, with timestamps rendered in the agent's time zone. Both
 * handlers first resolve the connection from connectionId and return an application error when
 * none exists. Request parameters are bound into the validated fields before a handler runs, and
 * services arrive as injected Spring beans.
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
import com.selnotec.domain.model.scheduler.quartz.stats.QuartzJobStatisticsType;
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

// ------------------------------------------------------------------------------------------------

@RequiresAuthentication
@CheckLicense
@UrlBinding( "/scheduler/quartz/stats/JobStatistics.action" )
public class JobStatisticsAction
    extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( JobStatisticsAction.class );

  /**
   * Supplies the agent info whose time zone is applied to chart timestamps.
   */
  @SpringBean( "agentService" )
  private IAgentService agentService;

  /**
   * Source of the per-length period caps read in getMaxPeriods.
   */
  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  /**
   * Supplies the per-connection timestamp DateFormat used by both chart builders.
   */
  @SpringBean( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  /**
   * Required by both events, so Stripes rejects the request before a handler runs if it is
   * missing; this lets the handlers call toString on it in the error path.
   */
  @Validate( required = true, on = { "listPeriods", "chartData" } )
  private Long connectionId;

  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Optional ExtJS filter, converted from the request parameter; only listPeriods applies it.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * Kept untrimmed, so surrounding whitespace reaches the statistics service unchanged and must
   * match the stored group name exactly.
   */
  @Validate( required = true, trim = false, on = "chartData" )
  private String jobGroupName;

  /**
   * Kept untrimmed like jobGroupName; together they identify the single job whose data chartData
   * returns.
   */
  @Validate( required = true, trim = false, on = "chartData" )
  private String jobName;

  /**
   * Converts periods and execution rows into JsonDataMap rows for the response.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Optional page size; used with startAt only by listPeriods.
   */
  @Validate
  private Integer limit;

  /**
   * Passed to the converters and chart helper to build localized labels.
   */
  @SpringBean( "messageSource" )
  private MessageSource messageSource;

  /**
   * Required by both events; it sets the granularity of the periods and picks the config key in
   * getMaxPeriods.
   */
  @Validate( required = true, on = { "listPeriods", "chartData" } )
  private TimePeriodLength periodLength;

  /**
   * Needed only by chartData, where it selects which period's rows are fetched.
   */
  @Validate( required = true, on = "chartData" )
  private Date periodStart;

  @SpringBean( "quartzExecStatisticsService" )
  private IQuartzExecStatisticsService quartzExecStatisticsService;

  /**
   * Optional ExtJS sorter; only listPeriods applies it.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Optional offset of the first row on a page, paired with limit.
   */
  @Validate
  private Integer startAt;

  /**
   * Chooses the chart builder in chartData; both current types share the same period source in
   * listPeriods.
   */
  @Validate( required = true, on = { "listPeriods", "chartData" } )
  private QuartzJobStatisticsType statisticsType;

  // ----------------------------------------------------------------------------------------------

  public JobStatisticsAction()
  {
  }

  // ----------------------------------------------------------------------------------------------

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

  public QuartzJobStatisticsType getStatisticsType()
  {
    return statisticsType;
  }

  public void setStatisticsType( QuartzJobStatisticsType statisticsType )
  {
    this.statisticsType = statisticsType;
  }

  // ----------------------------------------------------------------------------------------------

  @HandlesEvent( "chartData" )
  public Resolution onChartData()
  {
    // Yields null when no scheduler connection matches the id, which is answered with an error
    // instead of an exception.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      // The id is passed as the message argument for the connectionNotFound text.
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId.toString() } );
    }

    List<JsonDataMap> jsChartDataList;

    // Any type other than the two handled values ends the request with an ActionException.
    switch ( statisticsType )
    {
      case JOB_EXEC_COUNT:
        jsChartDataList = getJobExecCountChartData( connection, jobGroupName, jobName, periodLength, periodStart );
        break;

      case JOB_EXEC_TIME:
        jsChartDataList = getJobExecTimeChartData( connection, jobGroupName, jobName, periodLength, periodStart );
        break;

      default:
        throw new ActionException( "Unexpected job statistics type: " + statisticsType );
    }

    // Chart data is neither filtered nor paged, so total is simply the number of rows built.
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    jsRoot.put( "total", jsChartDataList.size() );
    jsRoot.put( "data", jsChartDataList );

    return createJsonResolution( jsRoot );
  }

  // ----------------------------------------------------------------------------------------------

  @HandlesEvent( "listPeriods" )
  public Resolution onListPeriods()
  {
    // Same connection lookup and error answer as in onChartData.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId.toString() } );
    }

    // The list length is bounded by getMaxPeriods for the requested period length.
    List<FixedTimePeriod> timePeriods = getAvailableTimePeriods( connection, statisticsType, periodLength );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    // Presized because each period yields exactly one JSON row.
    List<JsonDataMap> jsTimePeriods = new ArrayList<JsonDataMap>( timePeriods.size() );

    for ( FixedTimePeriod timePeriod : timePeriods )
    {
      // Labels are localized with the request locale before filtering, so filters act on the
      // converted fields.
      JsonDataMap jsTimePeriod = jsonConverterService.convertTimePeriod( timePeriod, messageSource, getLocale() );
      jsTimePeriods.add( jsTimePeriod );
    }

    // apply filter, if specified
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering comes before the total so that total counts matching rows. For example, 30
    // periods, 20 passing the filter and limit 10 give total 20 with 10 rows in data.
    jsTimePeriods = filtering.apply( jsTimePeriods );

    // always set the 'total' - it's used for paging
    jsRoot.put( "total", jsTimePeriods.size() );

    // apply sorting, if specified
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting runs before paging so each page is cut from the sorted sequence rather than from the
    // service's order.
    jsTimePeriods = sorting.apply( jsTimePeriods );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    // Applied last, after total is set, so the client sees the full count while receiving only one
    // page.
    jsTimePeriods = paging.apply( jsTimePeriods );

    jsRoot.put( "data", jsTimePeriods );

    return createJsonResolution( jsRoot );
  }

  // ----------------------------------------------------------------------------------------------

  private List<FixedTimePeriod> getAvailableTimePeriods( SchedulerConnection connection,
                                                         QuartzJobStatisticsType statisticsType,
                                                         TimePeriodLength periodLength )
  {
    List<FixedTimePeriod> timePeriods;

    // Both statistics types draw on the same available periods; only the cap depends on the period
    // length.
    switch ( statisticsType )
    {
      case JOB_EXEC_COUNT:
      case JOB_EXEC_TIME:
        int maxPeriods = getMaxPeriods( periodLength );
        timePeriods = quartzExecStatisticsService.getAvailableTimePeriods( connection, periodLength, maxPeriods );
        break;

      default:
        throw new ActionException( "Unexpected job statistics type: " + statisticsType );
    }

    return timePeriods;
  }

  // ----------------------------------------------------------------------------------------------

  private List<JsonDataMap> getJobExecCountChartData( SchedulerConnection connection,
                                                      String jobGroupName, String jobName,
                                                      TimePeriodLength periodLength, Date periodStart )
  {
    // Rows for the given job within the period that starts at periodStart and has the requested
    // length.
    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getExecStatDataForJob( connection, jobGroupName, jobName, periodLength, periodStart );

    // Built per request from the period length and locale; the converter uses it to label chart
    // points.
    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );

    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(),
                                                                        connection.getId() );
    // The agent's time zone id is looked up again by id, so the formatter renders timestamps in
    // the scheduler host's zone rather than the web server's.
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    // Must be set before conversion, because the converter formats every timestamp with this
    // instance.
    timestampFormat.setTimeZone( agentTimeZone );

    // The returned list becomes the data array of the chartData response.
    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  // ----------------------------------------------------------------------------------------------

  private List<JsonDataMap> getJobExecTimeChartData( SchedulerConnection connection,
                                                     String jobGroupName, String jobName,
                                                     TimePeriodLength periodLength, Date periodStart )
  {
    // Fetches the same rows as the count chart; this builder is selected for JOB_EXEC_TIME.
    List<QuartzExecStatData> dataList = quartzExecStatisticsService.getExecStatDataForJob( connection, jobGroupName, jobName, periodLength, periodStart );

    ChartTimePeriodHelper chartTimePeriodHelper = ChartTimePeriodHelper.create( periodLength, getLocale(), messageSource );

    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", getLocale(),
                                                                        connection.getId() );
    // Uses the same agent time zone handling as the count chart, so both charts show matching
    // timestamps.
    TimeZone agentTimeZone = TimeZone.getTimeZone( agentService.getAgentInfo( connection.getRemoteJmxService() ).getTimeZone().getId() );
    timestampFormat.setTimeZone( agentTimeZone );

    // The same converter and helper produce the rows, so the response shape is identical for both
    // statistics types.
    return jsonConverterService.convertQuartzExecStatDataList( dataList, chartTimePeriodHelper, timestampFormat );
  }

  // ----------------------------------------------------------------------------------------------

  private int getMaxPeriods( TimePeriodLength periodLength )
  {
    // Maps each period length to its own statistics.maxPeriods config key, for example DAY to
    // statistics.maxPeriods.day.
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
        // A period length without a config key fails the request instead of falling back to a
        // default cap.
        throw new ActionException( "Unexpected period length: " + periodLength );
    }
  }

  // ----------------------------------------------------------------------------------------------
}
// ------------------------------------------------------------------------------------------------
