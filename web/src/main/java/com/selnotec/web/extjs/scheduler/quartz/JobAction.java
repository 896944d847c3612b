/*
 * Serves the Quartz job requests of an Ext JS client: each event handler resolves a scheduler
 * connection by id, calls the Quartz scheduler service and answers with a JSON map holding a
 * success flag plus data, or with an application error code. Stripes binds and validates request
 * parameters into the fields before the handler for the named event runs, and each field is
 * required only for the events listed in its annotation. The list handlers convert domain objects
 * into JSON maps and then filter, count, sort and page them in that order, so total reflects all
 * filtered rows rather than one page. The changing handlers (trigger, add, update, delete,
 * interrupt) first check whether the job exists, turn known failure causes into error codes and
 * rethrow any other exception.
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.CommonUtils;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.text.StringUtils;
import com.selnotec.domain.model.common.Version;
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
import com.selnotec.domain.model.common.ClassDesc;
import com.selnotec.domain.model.common.jvm.ThreadInfo;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.ExecType;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecutingJob;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDataMap;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobDetail;
import com.selnotec.domain.model.scheduler.quartz.QuartzPlannedJobExecution;
import com.selnotec.domain.model.scheduler.quartz.QuartzPlannedJobExecutions;
import com.selnotec.domain.model.scheduler.quartz.QuartzScheduler;
import com.selnotec.domain.model.scheduler.quartz.QuartzTrigger;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.type.TimePeriod;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.common.JsonTimePeriodTypeConverter;
import com.selnotec.web.convert.quartz.JsonJobDetailTypeConverter;
import com.selnotec.web.extjs.ActionUtils;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An AJAX action that handles [Quartz] job-related AJAX requests.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding ( value = "/scheduler/quartz/Job.action" )
public class JobAction
    extends SelnoTecExtJsAjaxActionBase
{
  /**
   * The logger instance for this class.
   */
  private static final Logger log = LoggerFactory.getLogger( JobAction.class );

  // Identifies the scheduler connection that each handler looks up before doing anything else;
  // Stripes rejects the request when it is missing on one of the listed events.
  @Validate ( required = true,
              on =
                  { "list", "listExecuting", "getThreadInfo",
                    "listPlannedJobExecutions", "listAvailableJobClasses",
                    "trigger", "add", "update", "interrupt", "listNextFireTimes" } )
  private Long connectionId;

  // trim = false keeps leading and trailing whitespace, so a group sent as " nightly" is looked up
  // exactly as sent. It is required only on the listed events, but listExecuting and
  // listPlannedJobExecutions also pass it to the service, where it may be null.
  @Validate ( required = true,
              trim = false,
              on =
                  { "delete", "interrupt", "listNextFireTimes", "getThreadInfo" } )
  private String jobGroupName;

  // Like jobGroupName, the job name is used untrimmed, so the lookup sees the exact characters
  // that were sent.
  @Validate ( required = true,
              trim = false,
              on =
                  { "delete", "interrupt", "listNextFireTimes", "getThreadInfo" } )
  private String jobName;

  // Built from a JSON request parameter by JsonJobDetailTypeConverter. The trigger, add and update
  // handlers take the job group and name from this object, not from the jobGroupName and jobName
  // fields.
  @Validate ( required = true,
              on =
                  { "trigger", "add", "update" },
              converter = JsonJobDetailTypeConverter.class )
  private QuartzJobDetail jobDetail;

  // Identifies one running execution rather than the job. getThreadInfo and interrupt pass only
  // this id to the service; group and name serve the existence check and the error messages.
  @Validate ( required = true, on = { "interrupt", "getThreadInfo" } )
  private String jobExecutionId;

  // Window of time for planned executions, converted from JSON and passed unchanged to the service
  // together with maxResults.
  @Validate ( required = true, on = "listPlannedJobExecutions", converter = JsonTimePeriodTypeConverter.class )
  private TimePeriod timePeriod;

  // Upper bound handed to the service for planned executions and next fire times. Paging by
  // startAt and limit is applied afterwards, to whatever the service returned.
  @Validate ( required = true, on = { "listPlannedJobExecutions", "listNextFireTimes" } )
  private Integer maxResults;

  // Query text passed to the service by list and listPlannedJobExecutions. A query that cannot be
  // parsed comes back to the client as filterQueryParseError instead of as an exception.
  private String filterQuery;

  // Offset of the first row in the page returned by DataPaging; it is applied only after filtering
  // and sorting.
  @Validate
  private Integer startAt;

  // Page size for DataPaging; like startAt, it is optional.
  @Validate
  private Integer limit;

  // Ext JS filter parameter converted into a DataFilter. It is applied here to the JSON maps a
  // handler builds, not passed to the service.
  @Validate ( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  // Ext JS sort parameter converted into a DataSorter. Sorting compares values using the request
  // locale from getLocale().
  @Validate ( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  @SpringBean ( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  @SpringBean ( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @SpringBean ( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  // All scheduler reads and changes go through this service. The other injected services resolve
  // connections, read the configured time zone and turn domain objects into JSON maps.
  @SpringBean ( "quartzSchedulerService" )
  private IQuartzSchedulerService quartzSchedulerService;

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

  public QuartzJobDetail getJobDetail()
  {
    return jobDetail;
  }

  public void setJobDetail( QuartzJobDetail jobDetail )
  {
    this.jobDetail = jobDetail;
  }

  public String getJobExecutionId()
  {
    return jobExecutionId;
  }

  public void setJobExecutionId( String jobExecutionId )
  {
    this.jobExecutionId = jobExecutionId;
  }

  public TimePeriod getTimePeriod()
  {
    return timePeriod;
  }

  public void setTimePeriod( TimePeriod timePeriod )
  {
    this.timePeriod = timePeriod;
  }

  public Integer getMaxResults()
  {
    return maxResults;
  }

  public void setMaxResults( Integer maxResults )
  {
    this.maxResults = maxResults;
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

  // Returns the jobs of the connection, narrowed by filterQuery in the service and by filter here,
  // as a map with success, total and data.
  @HandlesEvent ( "list" )
  public Resolution onList()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    // A connection id that resolves to nothing is answered with the connectionNotFound code and
    // the id. Every handler below begins with this same check.
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    List<QuartzJobDetail> jobDetails;
    try
    {
      // The group argument is null here, whereas the other list handlers pass jobGroupName.
      jobDetails = quartzSchedulerService.getJobDetails( connection, null, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // Only index query parse errors become a response. The message is HTML-escaped, so a
      // fragment such as a<b reaches the client as a&lt;b. Any other runtime exception propagates
      // unchanged.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError",
              StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) );
      }

      // rethrow
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    List<JsonDataMap> jsJobDetails = new ArrayList<>( jobDetails.size() );

    for ( QuartzJobDetail jobDetail : jobDetails )
    {
      // The service reports monitoring URLs relative to the web application, and they are
      // rewritten in place into absolute URLs for this request. For example, with context path
      // /app and relative URL jobs/a, the path /app/jobs/a is combined with the request's scheme,
      // virtual host and port.
      if ( jobDetail.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = jobDetail.getMonitoringUrl();
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
            request.getScheme(),
            WebUtils.getVirtualHost( request ),
            WebUtils.getVirtualPortNumber( request ),
            request.getContextPath() + '/' + relativeMonitoringUrl, null );

        jobDetail.setMonitoringUrl( absoluteMonitoringUrl );
      }

      // Conversion happens after the rewrite, so the JSON map carries the absolute URL.
      JsonDataMap jsJobDetail = jsonConverterService.convertQuartzJobDetail( jobDetail, null );
      jsJobDetails.add( jsJobDetail );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsJobDetails = filtering.apply( jsJobDetails );
    // Total is taken after filtering but before paging, so the client's pager sees every matching
    // row. For example, 40 matches with limit 10 give a total of 40 and 10 rows in data.
    jsRoot.put( "total", jsJobDetails.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting precedes paging, so each page is a slice of the fully sorted list rather than a page
    // sorted on its own.
    jsJobDetails = sorting.apply( jsJobDetails );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsJobDetails = paging.apply( jsJobDetails );

    jsRoot.put( "data", jsJobDetails );

    return createJsonResolution( jsRoot );
  }

  // Lists the executions currently running on the connection, optionally narrowed to jobGroupName.
  // Both the job's and the trigger's monitoring URLs are made absolute in the same way as in
  // onList.
  @HandlesEvent ( "listExecuting" )
  public Resolution onListExecuting()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    final Locale locale = getLocale();
    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // The request locale is passed to the service along with the group.
    List<QuartzExecutingJob> executingJobs = quartzSchedulerService.getCurrentlyExecutingJobs(
        connection, jobGroupName, locale );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    List<JsonDataMap> jsExecutingJobs = new ArrayList<>( executingJobs.size() );

    for ( QuartzExecutingJob executingJob : executingJobs )
    {
      QuartzJobDetail executingJobDetail = executingJob.getJobDetail();
      if ( executingJobDetail.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = executingJobDetail.getMonitoringUrl();
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
            request.getScheme(),
            WebUtils.getVirtualHost( request ),
            WebUtils.getVirtualPortNumber( request ),
            request.getContextPath() + '/' + relativeMonitoringUrl, null );

        executingJobDetail.setMonitoringUrl( absoluteMonitoringUrl );
      }

      QuartzTrigger executingTrigger = executingJob.getTrigger();
      // The trigger belonging to the execution carries its own relative monitoring URL, which is
      // rewritten separately from the job's.
      if ( executingTrigger.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = executingTrigger.getMonitoringUrl();
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
            request.getScheme(),
            WebUtils.getVirtualHost( request ),
            WebUtils.getVirtualPortNumber( request ),
            request.getContextPath() + '/' + relativeMonitoringUrl, null );

        executingTrigger.setMonitoringUrl( absoluteMonitoringUrl );
      }

      // Converted only after both rewrites, so the JSON holds the absolute forms of both URLs.
      JsonDataMap jsExecutingJob = jsonConverterService.convertQuartzExecutingJob( executingJob, null );
      jsExecutingJobs.add( jsExecutingJob );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    // The same filter, count, sort and page order as onList applies, so total counts every
    // filtered execution.
    jsExecutingJobs = filtering.apply( jsExecutingJobs );
    jsRoot.put( "total", jsExecutingJobs.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsExecutingJobs = sorting.apply( jsExecutingJobs );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsExecutingJobs = paging.apply( jsExecutingJobs );

    jsRoot.put( "data", jsExecutingJobs );

    return createJsonResolution( jsRoot );
  }

  // Needs QUARTZ_JOB_THREAD_INFO_VIEW. Returns thread details for one running execution after
  // three checks: the job exists, the scheduler version is high enough and the execution is still
  // found.
  @RequiresAnyPermissions ( Permission.QUARTZ_JOB_THREAD_INFO_VIEW )
  @HandlesEvent ( "getThreadInfo" )
  public Resolution onGetThreadInfo()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // The job is looked up by group and name only to confirm that it exists; the thread lookup
    // itself uses jobExecutionId.
    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail(
        connection, jobGroupName, jobName );

    //
    // ensure job exists
    //
    if ( existingJobDetail == null )
    {
      return createJsonApplicationErrorResolution( "jobNotFound", jobGroupName, jobName );
    }

    //
    // ensure min. required scheduler version is installed
    //
    QuartzScheduler scheduler = quartzSchedulerService.getScheduler( connection );
    // Rebuilt from the major, minor and maintenance parts so it can be compared with the domain
    // Version type.
    Version schedulerVersion = new Version(
        scheduler.getVersion().getMajor(),
        scheduler.getVersion().getMinor(),
        scheduler.getVersion().getMaintenance() );

    Version minimalSchedulerVersion = new Version( 2, 1, 1 );

    // A scheduler whose version compares below 2.1.1 is answered with getThreadInfoNotSupported,
    // and the version text is included in the error arguments.
    if ( schedulerVersion.compareTo( minimalSchedulerVersion ) < 0 )
    {
      return createJsonApplicationErrorResolution( "getThreadInfoNotSupported", jobGroupName, jobName,
          schedulerVersion.toString() );
    }

    ThreadInfo threadInfo = quartzSchedulerService.getCurrentlyExecutingJobThreadInfo( connection, jobExecutionId );
    // A null result from the service is answered with getThreadInfoJobNotExecuting, naming the
    // job's group and name.
    if ( threadInfo == null )
    {
      return createJsonApplicationErrorResolution( "getThreadInfoJobNotExecuting", jobGroupName, jobName );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );
    // The ThreadInfo object is placed into the map as it is, without going through
    // jsonConverterService as the list handlers do.
    jsRoot.put( "data", threadInfo );

    return createJsonResolution( jsRoot );
  }

  // Lists upcoming executions within timePeriod, capped by maxResults in the service, and reports
  // whether the service's result was complete.
  @HandlesEvent ( "listPlannedJobExecutions" )
  public Resolution onListPlannedJobExecutions()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    final Locale locale = getLocale();
    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    QuartzPlannedJobExecutions plannedJobExecutions;
    try
    {
      plannedJobExecutions = quartzSchedulerService.getPlannedJobExecutions(
          connection, jobGroupName, filterQuery, timePeriod, maxResults, locale );
    }
    catch ( RuntimeException e )
    {
      // Parse errors of filterQuery are handled exactly as in onList: the message is escaped and
      // returned, and any other exception is rethrown.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError",
                  StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) );
      }

      // rethrow
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    // The list is sized to the number of executions the service returned, before any local
    // filtering.
    List<JsonDataMap> jsPlannedJobExecutions = new ArrayList<>( plannedJobExecutions.getExecution().size() );

    for ( QuartzPlannedJobExecution plannedJobExecution : plannedJobExecutions.getExecution() )
    {
      JsonDataMap jsPlannedJobExecution = jsonConverterService.convertQuartzPlannedJobExecution( plannedJobExecution, null );
      jsPlannedJobExecutions.add( jsPlannedJobExecution );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsPlannedJobExecutions = filtering.apply( jsPlannedJobExecutions );
    // Total counts the filtered executions, before paging.
    jsRoot.put( "total", jsPlannedJobExecutions.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsPlannedJobExecutions = sorting.apply( jsPlannedJobExecutions );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsPlannedJobExecutions = paging.apply( jsPlannedJobExecutions );

    // The complete flag comes from the service result and is not changed by the local filtering
    // and paging, so a page of 10 rows can still report complete as true.
    jsRoot.put( "complete", plannedJobExecutions.getComplete() );
    jsRoot.put( "data", jsPlannedJobExecutions );

    return createJsonResolution( jsRoot );
  }

  // Lists the job classes offered by the connection. Only sorting is applied, so total always
  // equals the number of classes returned, and startAt, limit and filter have no effect here.
  @HandlesEvent ( "listAvailableJobClasses" )
  public Resolution onListAvailableJobClasses()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    List<ClassDesc> availableJobClasses = quartzSchedulerService.getAvailableJobClasses( connection );

    List<JsonDataMap> jsAvailableJobClasses = jsonConverterService.convertClassDescList( availableJobClasses );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    // Counting before sorting gives the same number, because sorting never adds or removes rows.
    jsRoot.put( "total", jsAvailableJobClasses.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsAvailableJobClasses = sorting.apply( jsAvailableJobClasses );

    jsRoot.put( "data", jsAvailableJobClasses );

    return createJsonResolution( jsRoot );
  }

  // Lists up to maxResults upcoming fire times of one job. If the job cannot be found, the answer
  // is jobDetailNotFound.
  @HandlesEvent ( "listNextFireTimes" )
  public Resolution onListNextFireTimes()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    //
    // ensure job exists
    //
    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    QuartzJobDetail jobDetail = quartzSchedulerService.getJobDetail( connection, jobGroupName, jobName );
    if ( jobDetail == null )
    {
      return createJsonApplicationErrorResolution( "jobDetailNotFound", jobGroupName, jobName );
    }

    List<Calendar> nextTimes = quartzSchedulerService.getJobNextFireTimes(
        connection, jobGroupName, jobName, maxResults );

    List<JsonDataMap> jsNextTimes = new ArrayList<>( nextTimes.size() );

    for ( Calendar nextTime : nextTimes )
    {
      // Each Calendar is wrapped in a map under the key value. This gives the list the List of
      // JsonDataMap shape that DataFiltering, DataSorting and DataPaging take.
      JsonDataMap jsNextTime = new JsonDataMap();
      jsNextTime.put( "value", nextTime );

      jsNextTimes.add( jsNextTime );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsNextTimes = filtering.apply( jsNextTimes );
    // Total counts the fire times left after filtering, before paging.
    jsRoot.put( "total", jsNextTimes.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsNextTimes = sorting.apply( jsNextTimes );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsNextTimes = paging.apply( jsNextTimes );

    jsRoot.put( "data", jsNextTimes );

    return createJsonResolution( jsRoot );
  }

  // Needs QUARTZ_JOB_TRIGGER_MANUALLY. Fires an existing job once outside its schedule, tagged
  // ExecType.QD_MANUAL, with the job data map sent by the client.
  @RequiresAnyPermissions ( Permission.QUARTZ_JOB_TRIGGER_MANUALLY )
  @HandlesEvent ( "trigger" )
  public Resolution onTrigger()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    // These locals hide the fields of the same names, so group and name come from the submitted
    // jobDetail; the jobGroupName and jobName request fields are ignored here.
    String jobGroupName = jobDetail.getGroup().getName();
    String jobName = jobDetail.getName();
    // The data map sent by the client is handed to triggerJob for this single run.
    QuartzJobDataMap jobDataMap = jobDetail.getJobDataMap();

    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail(
        connection, jobGroupName, jobName );

    //
    // ensure job exists
    //
    if ( existingJobDetail == null )
    {
      // A job that is not found by the submitted group and name is answered with jobNotFound, and
      // nothing is triggered.
      return createJsonApplicationErrorResolution( "jobNotFound", jobGroupName, jobName );
    }

    //
    // trigger job
    //
    quartzSchedulerService.triggerJob( connection, ExecType.QD_MANUAL, jobGroupName, jobName, jobDataMap );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    return createJsonResolution( jsRoot );
  }

  // Needs QUARTZ_JOB_ADD. Creates a job from the submitted jobDetail after confirming that no job
  // with that group and name exists.
  @RequiresAnyPermissions ( Permission.QUARTZ_JOB_ADD )
  @HandlesEvent ( "add" )
  public Resolution onAdd()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    String jobGroupName = jobDetail.getGroup().getName();
    String jobName = jobDetail.getName();

    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail(
        connection, jobGroupName, jobName );

    //
    // ensure job does not already exist
    //
    if ( existingJobDetail != null )
    {
      // An existing job with the same group and name is answered with jobAlreadyExists, and the
      // stored job is left as it is.
      return createJsonApplicationErrorResolution( "jobAlreadyExists", jobGroupName, jobName );
    }

    //
    // add job
    //
    try
    {
      // The success map is built only after addJob returns; a failure skips it and goes to the
      // catch block.
      quartzSchedulerService.addJob( connection, jobDetail );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", true );

      return createJsonResolution( jsRoot );
    }
    catch ( RuntimeException e )
    {
      // The exception returned by CommonUtils.getRootCause is tested. When it is a
      // ClassNotFoundException, the client gets jobClassNotFound with the class name from the
      // submitted jobDetail; any other exception is rethrown.
      Throwable rootCause = CommonUtils.getRootCause( e );
      if ( rootCause instanceof ClassNotFoundException )
      {
        return createJsonApplicationErrorResolution( "jobClassNotFound", jobDetail.getJobClass() );
      }

      // re-throw
      throw e;
    }
  }

  // Needs QUARTZ_JOB_UPDATE. Passes the submitted jobDetail to updateJob once a job with its group
  // and name is found.
  @RequiresAnyPermissions ( Permission.QUARTZ_JOB_UPDATE )
  @HandlesEvent ( "update" )
  public Resolution onUpdate()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    String jobGroupName = jobDetail.getGroup().getName();
    String jobName = jobDetail.getName();

    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail(
        connection, jobGroupName, jobName );

    //
    // ensure job exists
    //
    if ( existingJobDetail == null )
    {
      // A missing job is answered with jobNotFound before updateJob is called.
      return createJsonApplicationErrorResolution( "jobNotFound", jobGroupName, jobName );
    }

    //
    // update job
    //
    try
    {
      quartzSchedulerService.updateJob( connection, jobDetail );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", true );

      return createJsonResolution( jsRoot );
    }
    catch ( RuntimeException e )
    {
      // As in onAdd, a root cause of ClassNotFoundException becomes jobClassNotFound, and anything
      // else is rethrown.
      Throwable rootCause = CommonUtils.getRootCause( e );
      if ( rootCause instanceof ClassNotFoundException )
      {
        return createJsonApplicationErrorResolution( "jobClassNotFound", jobDetail.getJobClass() );
      }

      // re-throw
      throw e;
    }
  }

  // Needs QUARTZ_JOB_DELETE. Unlike trigger, add and update, it identifies the job by the
  // jobGroupName and jobName request fields.
  @RequiresAnyPermissions ( Permission.QUARTZ_JOB_DELETE )
  @HandlesEvent ( "delete" )
  public Resolution onDelete()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail(
        connection, jobGroupName, jobName );

    //
    // ensure job exists
    //
    if ( existingJobDetail == null )
    {
      // Deleting a job that cannot be found is answered with jobNotFound instead of reaching
      // deleteJob.
      return createJsonApplicationErrorResolution( "jobNotFound", jobGroupName, jobName );
    }

    //
    // delete job
    //
    quartzSchedulerService.deleteJob( connection, jobGroupName, jobName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    return createJsonResolution( jsRoot );
  }

  // Needs QUARTZ_JOB_INTERRUPT. Checks the connection, the job's existence and the scheduler
  // version in that order, then asks the service to interrupt the execution named by
  // jobExecutionId.
  @RequiresAnyPermissions ( Permission.QUARTZ_JOB_INTERRUPT )
  @HandlesEvent ( "interrupt" )
  public Resolution onInterrupt()
  {
    //
    // get connection
    //
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    final TimeZone timeZone =
        TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail(
        connection, jobGroupName, jobName );

    //
    // ensure job exists
    //
    if ( existingJobDetail == null )
    {
      return createJsonApplicationErrorResolution( "jobNotFound", jobGroupName, jobName );
    }

    //
    // ensure min. required scheduler version is installed
    //
    QuartzScheduler scheduler = quartzSchedulerService.getScheduler( connection );
    Version schedulerVersion = new Version(
        scheduler.getVersion().getMajor(),
        scheduler.getVersion().getMinor(),
        scheduler.getVersion().getMaintenance() );

    Version minimalSchedulerVersion = new Version( 2, 1, 1 );

    // The version gate matches getThreadInfo: a version below 2.1.1 is answered with
    // interruptJobNotSupported and the version text.
    if ( schedulerVersion.compareTo( minimalSchedulerVersion ) < 0 )
    {
      return createJsonApplicationErrorResolution( "interruptJobNotSupported", jobGroupName, jobName,
          schedulerVersion.toString() );
    }

    //
    // interrupt job execution
    //
    try
    {
      boolean interrupted = quartzSchedulerService.interruptJob( connection, jobExecutionId );
      // When the service returns false, the answer is interruptJobNotExecuting.
      if ( !interrupted )
      {
        return createJsonApplicationErrorResolution( "interruptJobNotExecuting", jobGroupName, jobName );
      }
    }
    catch ( RuntimeException e )
    {
      // Failures are classified by their root cause: first by message text, then by exact class.
      // Anything that matches neither rethrows the original exception.
      Throwable rootCause = CommonUtils.getRootCause( e );
      String rootCauseMessage = rootCause.getMessage();

      // The message text is matched whatever the exception type, so this check wins over the
      // plain-Exception branch below.
      if ( rootCauseMessage != null && rootCauseMessage.contains("does not implement org.quartz.InterruptableJob") )
      {
        return createJsonApplicationErrorResolution( "interruptJobNotInterruptible", jobGroupName, jobName );
      }

      // getClass().equals matches only java.lang.Exception itself; subclasses such as
      // IllegalStateException fall through to the rethrow.
      if ( rootCause.getClass().equals( Exception.class ) )
      {
        // root cause is a plain java.lang.Exception

        if ( StringUtils.isBlank( rootCauseMessage ) )
        {
          // A message that StringUtils.isBlank reports as blank gives the error code without
          // message text.
          return createJsonApplicationErrorResolution( "interruptFailedWithoutMsg", jobGroupName, jobName );
        }

        // A period is appended only when one is missing: "Job busy" becomes "Job busy.", while
        // "Job busy." stays as it is.
        if ( rootCauseMessage.charAt( rootCauseMessage.length() - 1 ) != '.' )
        {
          rootCauseMessage += '.';
        }

        // The normalized message is passed as an extra error argument after the group and name.
        return createJsonApplicationErrorResolution( "interruptFailedWithMsg", jobGroupName, jobName, rootCauseMessage );
      }

      // re-throw
      throw e;
    }

    // Reached only when interruptJob returned true without throwing.
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", true );

    return createJsonResolution( jsRoot );
  }
}
