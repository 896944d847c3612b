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
import com.selnotec.core.connection.IConnectionConfigService;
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

import java.text.DateFormat;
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
 * Action class that takes care of displaying, managing and triggering Quartz jobs.
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding("/scheduler/quartz/QuartzJob.action")
public class QuartzJobAction extends SelnoTecExtJsAjaxActionBase
{
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger( QuartzJobAction.class );

  /**
   * Connection configuration service.
   */
  @SpringBean( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  /**
   * ExtJS: the ID of the scheduler connection to use.
   */
  @Validate( required = true, on = { "list", "listExecuting", "getThreadInfo", "listPlannedJobExecutions", "listAvailableJobClasses", "trigger", "add", "update", "interrupt", "listNextFireTimes", "delete" } )
  private Long connectionId;

  /**
   * Connection management service.
   */
  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * ExtJS: Optional filter of data items to display.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * ExtJS: Optional search filter query.
   */
  private String filterQuery;

  /**
   * ExtJS: Job detail.
   */
  @Validate( required = true, on = { "trigger", "add", "update" }, converter = JsonJobDetailTypeConverter.class )
  private QuartzJobDetail jobDetail;

  /**
   * ExtJS: Job execution ID.
   */
  @Validate( required = true, on = { "interrupt", "getThreadInfo" } )
  private String jobExecutionId;

  /**
   * ExtJS: Job group.
   */
  @Validate( required = true, trim = false, on = { "delete", "interrupt", "listNextFireTimes", "getThreadInfo" } )
  private String jobGroupName;

  /**
   * ExtJS: Job name.
   */
  @Validate( required = true, trim = false, on = { "delete", "interrupt", "listNextFireTimes", "getThreadInfo" } )
  private String jobName;

  /**
   * JSON converter service.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * ExtJS: Maximum number of data items to retrieve.
   */
  @Validate
  private Integer limit;

  /**
   * ExtJS: Maximum number results.
   */
  @Validate( required = true, on = { "listPlannedJobExecutions", "listNextFireTimes" } )
  private Integer maxResults;

  /**
   * Quartz scheduler service.
   */
  @SpringBean( "quartzSchedulerService" )
  private IQuartzSchedulerService quartzSchedulerService;

  /**
   * ExtJS: Optional data items sorter.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * ExtJS: Zero-based offset determining the first data item to display.
   */
  @Validate
  private Integer startAt;

  /**
   * Time period.
   */
  @Validate( required = true, on = "listPlannedJobExecutions", converter = JsonTimePeriodTypeConverter.class )
  private TimePeriod timePeriod;

  /**
   * Returns the ID of the scheduler connection to use.
   *
   * @return the connection ID.
   */
  public Long getConnectionId()
  {
    return connectionId;
  }

  /**
   * Sets the ID of the scheduler connection to use.
   *
   * @param connectionId the connection ID.
   */
  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  /**
   * Returns the set of optional filters to apply on the job list.
   *
   * @return the job filters.
   */
  public DataFilter getFilter()
  {
    return filter;
  }

  /**
   * Sets the set of optional filters to apply on the job list.
   *
   * @param filter the job filters.
   */
  public void setFilter( DataFilter filter )
  {
    this.filter = filter;
  }

  /**
   * Returns the search filter query.
   *
   * @return the search filter query or null, if no search filter query is specified.
   */
  public String getFilterQuery()
  {
    return filterQuery;
  }

  /**
   * Sets the search filter query.
   *
   * @param filterQuery the search filter query.
   */
  public void setFilterQuery( String filterQuery )
  {
    this.filterQuery = filterQuery;
  }

  /**
   * Returns the job detail to use for trigger/add/update job.
   *
   * @return the job detail.
   */
  public QuartzJobDetail getJobDetail()
  {
    return jobDetail;
  }

  /**
   * Sets the job detail to use for trigger/add/update job.
   *
   * @param jobDetail the job detail.
   */
  public void setJobDetail( QuartzJobDetail jobDetail )
  {
    this.jobDetail = jobDetail;
  }

  /**
   * Returns the executing job ID.
   *
   * @return the executing job ID.
   */
  public String getJobExecutionId()
  {
    return jobExecutionId;
  }

  /**
   * Sets the executing job ID.
   *
   * @param jobExecutionId the executing job ID.
   */
  public void setJobExecutionId( String jobExecutionId )
  {
    this.jobExecutionId = jobExecutionId;
  }

  /**
   * Returns the job group.
   *
   * @return the job group.
   */
  public String getJobGroupName()
  {
    return jobGroupName;
  }

  /**
   * Sets the job group.
   *
   * @param jobGroupName the job group.
   */
  public void setJobGroupName( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  /**
   * Returns the job name.
   *
   * @return the job name.
   */
  public String getJobName()
  {
    return jobName;
  }

  /**
   * Sets the job name.
   *
   * @param jobName the job name.
   */
  public void setJobName( String jobName )
  {
    this.jobName = jobName;
  }

  /**
   * Returns the maximum number of data items to retrieve.
   *
   * @return the maximum number of data items to retrieve.
   */
  public Integer getLimit()
  {
    return limit;
  }

  /**
   * Sets the maximum number of data items to retrieve.
   *
   * @param limit the maximum number of data items to retrieve.
   */
  public void setLimit( Integer limit )
  {
    this.limit = limit;
  }

  /**
   * Returns the maximum number of results to return.
   *
   * @return the maximum number of results.
   */
  public Integer getMaxResults()
  {
    return maxResults;
  }

  /**
   * Sets the maximum number results to return.
   *
   * @param maxResults the maximum number of results.
   */
  public void setMaxResults( Integer maxResults )
  {
    this.maxResults = maxResults;
  }

  /**
   * Returns the set of optional sorters to sort the job list.
   *
   * @return the job sorters.
   */
  public DataSorter getSort()
  {
    return sort;
  }

  /**
   * Sets the set of optional sorters to sort the job list.
   *
   * @param sort the job sorters.
   */
  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  /**
   * Returns the zero-based offset determining the first data item to retrieve.
   *
   * @return the offset determining the first data item to retrieve.
   */
  public Integer getStartAt()
  {
    return startAt;
  }

  /**
   * Sets the zero-based offset determining the first data item to retrieve.
   *
   * @param startAt the offset determining the first data item to retrieve.
   */
  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
  }

  /**
   * Returns the time period.
   *
   * @return the time period.
   */
  public TimePeriod getTimePeriod()
  {
    return timePeriod;
  }

  /**
   * Sets the time period.
   *
   * @param timePeriod the time period.
   */
  public void setTimePeriod( TimePeriod timePeriod )
  {
    this.timePeriod = timePeriod;
  }

  /**
   * Adds a Quartz job.
   * <p/>
   * success: (boolean) true if the job was added, false otherwise.
   *
   * @return the event resolution.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_JOB_ADD )
  @HandlesEvent( "add" )
  public Resolution onAdd()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // connectionId is required for this event, so toString is reached only with a non-null ID.
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // These locals shadow the jobGroupName and jobName fields. For add, the names always come from
    // the submitted job detail, whose group must be non-null. The request fields are not
    // consulted.
    String jobGroupName = jobDetail.getGroup().getName();
    String jobName = jobDetail.getName();

    // A job with the same group and name is rejected with jobAlreadyExists before addJob is
    // called.
    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail( connection, jobGroupName, jobName );
    if ( existingJobDetail != null )
    {
      // The submitted names are HTML-escaped so they enter the error message as literal text.
      return createJsonApplicationErrorResolution( "jobAlreadyExists", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
    }

    try
    {
      quartzSchedulerService.addJob( connection, jobDetail );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", Boolean.TRUE );
      return createJsonResolution( jsRoot );
    }
    catch ( RuntimeException e )
    {
      // Only a ClassNotFoundException root cause is turned into an application error. It reports
      // the submitted job class name.
      Throwable rootCause = CommonUtils.getRootCause( e );

      if ( rootCause instanceof ClassNotFoundException )
      {
        return createJsonApplicationErrorResolution( "jobClassNotFound", new Object[] { StringEscapeUtils.escapeHtml4( jobDetail.getJobClass() ) } );
      }

      // Other failures of addJob reach the caller unchanged.
      throw e;
    }
  }

  /**
   * Deletes a Quartz job.
   * <p/>
   * success: (boolean) true if the job was deleted, false otherwise.
   *
   * @return the event resolution.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_JOB_DELETE )
  @HandlesEvent( "delete" )
  public Resolution onDelete()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // The existence check comes first, so a missing job yields jobNotFound instead of whatever
    // deleteJob would do.
    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail( connection, jobGroupName, jobName );
    if ( existingJobDetail == null )
    {
      return createJsonApplicationErrorResolution( "jobNotFound", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
    }

    quartzSchedulerService.deleteJob( connection, jobGroupName, jobName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    return createJsonResolution( jsRoot );
  }

  /**
   * Retrieves thread info of a Quartz job execution.
   * <p/>
   * success: (boolean) true if the thread info was retrieved, false otherwise.
   * data: (array) thread info data.
   *
   * @return the event resolution.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_JOB_THREAD_INFO_VIEW )
  @HandlesEvent( "getThreadInfo" )
  public Resolution onGetThreadInfo()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // Thread info is looked up by jobExecutionId. The group and name are used only to check that
    // the job exists and to fill the error messages.
    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail( connection, jobGroupName, jobName );
    if ( existingJobDetail == null )
    {
      return createJsonApplicationErrorResolution( "jobNotFound", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
    }

    QuartzScheduler scheduler = quartzSchedulerService.getScheduler( connection );

    // The version is rebuilt from major, minor and maintenance only, so nothing beyond those three
    // parts affects the comparison. A negative compareTo means older than 2.1.1: 2.1.0 is
    // rejected, while 2.1.1 and 2.2.0 pass.
    Version schedulerVersion = new Version( scheduler.getVersion().getMajor(), scheduler.getVersion().getMinor(), scheduler.getVersion().getMaintenance() );
    Version minimalSchedulerVersion = new Version( 2, 1, 1 );
    if ( schedulerVersion.compareTo( minimalSchedulerVersion ) < 0 )
    {
      return createJsonApplicationErrorResolution( "getThreadInfoNotSupported", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ),
          schedulerVersion.toString() } );
    }

    // A null result means no execution with this ID is running, so the caller gets an error rather
    // than empty data.
    ThreadInfo threadInfo = quartzSchedulerService.getCurrentlyExecutingJobThreadInfo( connection, jobExecutionId );
    if ( threadInfo == null )
    {
      return createJsonApplicationErrorResolution( "getThreadInfoJobNotExecuting", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", threadInfo );
    return createJsonResolution( jsRoot );
  }

  /**
   * Interrupts an executing Quartz job.
   * <p/>
   * success: (boolean) true if the job was interrupted, false otherwise.
   *
   * @return the event resolution.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_JOB_INTERRUPT )
  @HandlesEvent( "interrupt" )
  public Resolution onInterrupt()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // The job must exist before the version check and the interrupt. The interrupt itself targets
    // jobExecutionId, not the name.
    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail( connection, jobGroupName, jobName );
    if ( existingJobDetail == null )
    {
      return createJsonApplicationErrorResolution( "jobNotFound", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
    }

    QuartzScheduler scheduler = quartzSchedulerService.getScheduler( connection );

    // This uses the same 2.1.1 minimum as thread info. Older schedulers get
    // interruptJobNotSupported before any interrupt is attempted.
    Version schedulerVersion = new Version( scheduler.getVersion().getMajor(), scheduler.getVersion().getMinor(), scheduler.getVersion().getMaintenance() );
    Version minimalSchedulerVersion = new Version( 2, 1, 1 );
    if ( schedulerVersion.compareTo( minimalSchedulerVersion ) < 0 )
    {
      return createJsonApplicationErrorResolution( "interruptJobNotSupported", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ),
          schedulerVersion.toString() } );
    }

    try
    {
      boolean interrupted = quartzSchedulerService.interruptJob( connection, jobExecutionId );

      // False is reported as "not executing", not as a failure.
      if ( !interrupted )
      {
        return createJsonApplicationErrorResolution( "interruptJobNotExecuting", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
      }
    }
    catch ( RuntimeException e )
    {
      Throwable rootCause = CommonUtils.getRootCause( e );

      // The root cause decides which error is reported. Only its message is inspected, never the
      // outer exception's.
      String rootCauseMessage = rootCause.getMessage();
      // This matches on the text of the root cause's message, not its type. If that wording
      // changes, a non-interruptible job falls through to the generic branches below.
      if ( rootCauseMessage != null && rootCauseMessage.contains( "does not implement org.quartz.InterruptableJob" ) )
      {
        return createJsonApplicationErrorResolution( "interruptJobNotInterruptible", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
      }
      else if ( rootCause.getClass().equals( Exception.class ) )
      {
        // This branch is reached only when the root cause's class is exactly Exception, not a
        // subclass. A blank or null message selects the variant of the error text that carries no
        // message.
        if ( StringUtils.isBlank( rootCauseMessage ) )
        {
          return createJsonApplicationErrorResolution( "interruptFailedWithoutMsg", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
        }
        else
        {
          // The interrupt message is placed inside a sentence, so a final period is added when
          // missing. For example, "Job is busy" becomes "Job is busy.", while "Job is busy." is
          // left unchanged. The message is never blank here, so charAt on its last index cannot
          // fail.
          if ( rootCauseMessage.charAt( rootCauseMessage.length() - 1 ) != '.' )
          {
            rootCauseMessage += '.';
          }

          return createJsonApplicationErrorResolution( "interruptFailedWithMsg", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ),
              StringEscapeUtils.escapeHtml4( rootCauseMessage ) } );
        }
      }

      // Any root cause not matched above reaches the caller unchanged.
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    return createJsonResolution( jsRoot );
  }

  /**
   * Retrieves the list of Quartz job details.
   * <p/>
   * success: (boolean) true if the items were retrieved, false otherwise.
   * total: (int, optional) the total number of items available, counted before startAt and limit are applied.
   * data: (array) the array of data items filtered, sorted, limited and starting at startAt.
   *
   * @return the event resolution.
   */
  @HandlesEvent( "list" )
  public Resolution onList()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    List<QuartzJobDetail> jobDetails;

    try
    {
      // A malformed filterQuery surfaces as a RuntimeException. Only the index query parse error
      // is mapped to filterQueryParseError, and anything else is rethrown.
      jobDetails = quartzSchedulerService.getJobDetails( connection, null, filterQuery );
    }
    catch ( RuntimeException e )
    {
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsJobDetails = new ArrayList<>( jobDetails.size() );
    Locale locale = getLocale();
    // The timestamp format depends on both the request locale and the connection's configuration.
    // It is resolved once and reused for every item.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzJobDetail jobDetail : jobDetails )
    {
      // make custom monitoring URL absolute
      if ( jobDetail.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = jobDetail.getMonitoringUrl();

        // The relative URL is joined to the context path with a '/'. Example: context path "/qd"
        // and "jobs/x" give "/qd/jobs/x" on the request's scheme, virtual host and port.
        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
          request.getScheme(),
          WebUtils.getVirtualHost( request ),
          WebUtils.getVirtualPortNumber( request ),
          request.getContextPath() + '/' + relativeMonitoringUrl,
          null );

        // The absolute URL is written back onto the job detail before conversion, so the JSON
        // carries it instead of the relative form.
        jobDetail.setMonitoringUrl( absoluteMonitoringUrl );
      }

      JsonDataMap jsJobDetail = jsonConverterService.convertQuartzJobDetail( jobDetail, timestampFormat );
      jsJobDetails.add( jsJobDetail );
    }

    // apply filters
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering runs before the total is recorded, and paging runs after. The client therefore
    // sees the filtered count for all pages. Example: 50 jobs, a filter leaving 30, startAt 20 and
    // limit 10 give total 30 with 10 data items.
    jsJobDetails = filtering.apply( jsJobDetails );
    jsRoot.put( "total", jsJobDetails.size() );

    // apply sorters
    DataSorting sorting = new DataSorting( locale, sort );
    // Sorting precedes paging, so each page is a slice of the fully sorted list rather than a
    // sorted slice.
    jsJobDetails = sorting.apply( jsJobDetails );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    // Paging is the last step. A null startAt or limit is passed as is to DataPaging.
    jsJobDetails = paging.apply( jsJobDetails );

    jsRoot.put( "data", jsJobDetails );

    return createJsonResolution( jsRoot );
  }

  /**
   * Retrieves the list of Quartz job classes available in the Quartz Scheduler classpath.
   * <p/>
   * success: (boolean) true if the available job classes were retrieved, false otherwise.
   * total: (int, optional) the total number of items available.
   * data: (array) the array of sorted data items.
   *
   * @return the event resolution.
   */
  @HandlesEvent( "listAvailableJobClasses" )
  public Resolution onListAvailableJobClasses()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    List<ClassDesc> availableJobClasses = quartzSchedulerService.getAvailableJobClasses( connection );

    List<JsonDataMap> jsAvailableJobClasses = jsonConverterService.convertClassDescList( availableJobClasses );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    // No filtering or paging is applied to job classes, so total always equals the number of data
    // items.
    jsRoot.put( "total", jsAvailableJobClasses.size() );

    // apply sorters
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Only sorting is applied here, and it does not change the count recorded above.
    jsAvailableJobClasses = sorting.apply( jsAvailableJobClasses );

    jsRoot.put( "data", jsAvailableJobClasses );

    return createJsonResolution( jsRoot );
  }

  /**
   * Retrieves the list of Quartz job currently executing in the Quartz Scheduler.
   * <p/>
   * success: (boolean) true if the data items were retrieved, false otherwise.
   * total: (int, optional) the total number of data items available, counted before startAt and limit are applied.
   * data: (array) the array of data items filtered, sorted, limited and starting at startAt.
   *
   * @return the event resolution.
   */
  @HandlesEvent( "listExecuting" )
  public Resolution onListExecuting()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();
    // jobGroupName is not required for this event and is passed on as is, including null.
    List<QuartzExecutingJob> executingJobs = quartzSchedulerService.getCurrentlyExecutingJobs( connection, jobGroupName, locale );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsExecutingJobs = new ArrayList<>( executingJobs.size() );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzExecutingJob executingJob : executingJobs )
    {
      // Both the job detail and the trigger of an executing job may carry a monitoring URL, and
      // each is rewritten separately.
      QuartzJobDetail executingJobDetail = executingJob.getJobDetail();

      // make custom monitoring URL absolute
      if ( executingJobDetail.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = executingJobDetail.getMonitoringUrl();

        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
            request.getScheme(),
            WebUtils.getVirtualHost( request ),
            WebUtils.getVirtualPortNumber( request ),
            request.getContextPath() + '/' + relativeMonitoringUrl,
            null );

        executingJobDetail.setMonitoringUrl( absoluteMonitoringUrl );
      }

      QuartzTrigger executingTrigger = executingJob.getTrigger();

      // make custom monitoring URL absolute
      if ( executingTrigger.getMonitoringUrl() != null )
      {
        HttpServletRequest request = getRequest();

        String relativeMonitoringUrl = executingTrigger.getMonitoringUrl();

        String absoluteMonitoringUrl = WebUtils.createAbsoluteUrl(
            request.getScheme(),
            WebUtils.getVirtualHost( request ),
            WebUtils.getVirtualPortNumber( request ),
            request.getContextPath() + '/' + relativeMonitoringUrl,
            null );

        // This is the same rewrite as for the job detail, applied to the trigger's URL.
        executingTrigger.setMonitoringUrl( absoluteMonitoringUrl );
      }

      JsonDataMap jsExecutingJob = jsonConverterService.convertQuartzExecutingJob( executingJob, timestampFormat );
      jsExecutingJobs.add( jsExecutingJob );
    }

    // apply filters
    DataFiltering filtering = new DataFiltering( filter );
    jsExecutingJobs = filtering.apply( jsExecutingJobs );
    jsRoot.put( "total", jsExecutingJobs.size() );

    // apply sorters
    DataSorting sorting = new DataSorting( locale, sort );
    jsExecutingJobs = sorting.apply( jsExecutingJobs );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsExecutingJobs = paging.apply( jsExecutingJobs );

    jsRoot.put( "data", jsExecutingJobs );

    return createJsonResolution( jsRoot );
  }

  /**
   * Retrieves a list of next fire times for the specified job.
   * <p/>
   * success: (boolean) true if the data items were retrieved, false otherwise.
   * total: (int, optional) the total number of data items available, counted before startAt and limit are applied.
   * data: (array) the array of data items filtered, sorted, limited and starting at startAt.
   *
   * @return the event resolution.
   */
  @HandlesEvent( "listNextFireTimes" )
  public Resolution onListNextFireTimes()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // This local shadows the jobDetail field. A missing job here reports jobDetailNotFound rather
    // than jobNotFound.
    QuartzJobDetail jobDetail = quartzSchedulerService.getJobDetail( connection, jobGroupName, jobName );
    if ( jobDetail == null )
    {
      return createJsonApplicationErrorResolution( "jobDetailNotFound", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
    }

    // maxResults is required for this event and bounds how many fire times the service returns.
    // Filtering and paging below work only within that set.
    List<Calendar> nextTimes = quartzSchedulerService.getJobNextFireTimes( connection, jobGroupName, jobName, maxResults );

    List<JsonDataMap> jsNextTimes = new ArrayList<>( nextTimes.size() );
    Locale locale = getLocale();
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( Calendar nextTime : nextTimes )
    {
      jsNextTimes.add( jsonConverterService.convertCalendar( nextTime, timestampFormat ) );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // apply filters
    DataFiltering filtering = new DataFiltering( filter );
    jsNextTimes = filtering.apply( jsNextTimes );
    jsRoot.put( "total", jsNextTimes.size() );

    // apply sorters
    DataSorting sorting = new DataSorting( locale, sort );
    jsNextTimes = sorting.apply( jsNextTimes );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsNextTimes = paging.apply( jsNextTimes );

    jsRoot.put( "data", jsNextTimes );

    return createJsonResolution( jsRoot );
  }

  /**
   * Retrieves the list of planned Quartz job executions.
   * <p/>
   * success: (boolean) true if the data items were retrieved, false otherwise.
   * total: (int, optional) the total number of data items available, counted before startAt and limit are applied.
   * complete: (boolean) true if the data set is complete and contains all planned job executions.
   * data: (array) the array of data items filtered, sorted, limited and starting at startAt.
   *
   * @return the event resolution.
   */
  @HandlesEvent( "listPlannedJobExecutions" )
  public Resolution onListPlannedJobExecutions()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    Locale locale = getLocale();

    // get display time zone
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    // The time period is switched to the connection's configured display time zone before the
    // query. This changes the timePeriod object itself.
    timePeriod.overrideTimeZone( timeZone );

    QuartzPlannedJobExecutions plannedJobExecutions;

    try
    {
      // jobGroupName is optional here. It is passed through together with filterQuery, the period,
      // maxResults and locale.
      plannedJobExecutions = quartzSchedulerService.getPlannedJobExecutions( connection, jobGroupName, filterQuery, timePeriod, maxResults, locale );
    }
    catch ( RuntimeException e )
    {
      // A parse error in filterQuery becomes filterQueryParseError with the escaped parser
      // message. Other exceptions are rethrown.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsPlannedJobExecutions = new ArrayList<>( plannedJobExecutions.getExecution().size() );
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzPlannedJobExecution plannedJobExecution : plannedJobExecutions.getExecution() )
    {
      JsonDataMap jsPlannedJobExecution = jsonConverterService.convertQuartzPlannedJobExecution( plannedJobExecution, timestampFormat );
      jsPlannedJobExecutions.add( jsPlannedJobExecution );
    }

    // apply filters
    DataFiltering filtering = new DataFiltering( filter );
    jsPlannedJobExecutions = filtering.apply( jsPlannedJobExecutions );
    jsRoot.put( "total", jsPlannedJobExecutions.size() );

    // apply sorters
    DataSorting sorting = new DataSorting( locale, sort );
    jsPlannedJobExecutions = sorting.apply( jsPlannedJobExecutions );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsPlannedJobExecutions = paging.apply( jsPlannedJobExecutions );

    // The complete flag comes from the service, so it describes the planned set before client-side
    // filtering and paging. It can be true while data holds only one page.
    jsRoot.put( "complete", plannedJobExecutions.getComplete() );
    jsRoot.put( "data", jsPlannedJobExecutions );

    return createJsonResolution( jsRoot );
  }

  /**
   * Triggers a Quartz job in the Quartz Scheduler.
   * <p/>
   * success: (boolean) true if the job was triggered, false otherwise.
   *
   * @return the event resolution.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_JOB_TRIGGER_MANUALLY )
  @HandlesEvent( "trigger" )
  public Resolution onTrigger()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    String jobGroupName = jobDetail.getGroup().getName();
    String jobName = jobDetail.getName();
    // The job data map of the submitted detail is handed to the triggered execution. The names
    // again come from the submitted detail, not from the request fields.
    QuartzJobDataMap jobDataMap = jobDetail.getJobDataMap();

    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail( connection, jobGroupName, jobName );
    if ( existingJobDetail == null )
    {
      return createJsonApplicationErrorResolution( "jobNotFound", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
    }

    // The execution is recorded with ExecType.QD_MANUAL, and only after the job is confirmed to
    // exist.
    quartzSchedulerService.triggerJob( connection, ExecType.QD_MANUAL, jobGroupName, jobName, jobDataMap );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    return createJsonResolution( jsRoot );
  }

  /**
   * Updates a Quartz job.
   * <p/>
   * success: (boolean) true if the job was updated, false otherwise.
   *
   * @return the event resolution.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_JOB_UPDATE )
  @HandlesEvent( "update" )
  public Resolution onUpdate()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // As in add, the names come from the submitted detail. An update of a job that does not exist
    // is rejected with jobNotFound.
    String jobGroupName = jobDetail.getGroup().getName();
    String jobName = jobDetail.getName();

    QuartzJobDetail existingJobDetail = quartzSchedulerService.getJobDetail( connection, jobGroupName, jobName );
    if ( existingJobDetail == null )
    {
      return createJsonApplicationErrorResolution( "jobNotFound", new Object[] { StringEscapeUtils.escapeHtml4( jobGroupName ), StringEscapeUtils.escapeHtml4( jobName ) } );
    }

    try
    {
      quartzSchedulerService.updateJob( connection, jobDetail );

      JsonDataMap jsRoot = new JsonDataMap();
      jsRoot.put( "success", Boolean.TRUE );
      return createJsonResolution( jsRoot );
    }
    catch ( RuntimeException e )
    {
      // This uses the same mapping as add: a missing job class becomes jobClassNotFound, and other
      // failures are rethrown.
      Throwable rootCause = CommonUtils.getRootCause( e );

      if ( rootCause instanceof ClassNotFoundException )
      {
        return createJsonApplicationErrorResolution( "jobClassNotFound", new Object[] { StringEscapeUtils.escapeHtml4( jobDetail.getJobClass() ) } );
      }

      throw e;
    }
  }
}
