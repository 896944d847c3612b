/*
 * Serves the Ajax requests behind a Quartz job execution history view: listing history entries for
 * a job, a trigger or a whole scheduler, reading one entry's result, user data or log, following
 * the log of a job execution by its id, and exporting history to a file that is downloaded later.
 * Stripes binds request parameters into the fields, and their @Validate rules make different
 * fields mandatory for each event. Every handler except exportDownload first resolves the
 * scheduler connection from connectionId and answers with a connectionNotFound error when there is
 * none. List handlers fetch entries from the history service, convert them to JSON maps, and then
 * filter, sort and page them in memory. Export takes two requests: an export event returns a
 * handle, and an exportDownload request carrying that handle and the same format streams the file
 * and then deletes it.
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.common.debug.StopWatch;
import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.ActionException;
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
import com.selnotec.core.scheduler.quartz.history.IQuartzExecHistoryService;
import com.selnotec.domain.model.common.TabularDataExportFormat;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.log.LoggingEvent;
import com.selnotec.domain.model.log.LoggingEventsInfo;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecHistory;
import com.selnotec.domain.model.scheduler.quartz.QuartzExecHistoryExportColumn;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.type.TimePeriod;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.ActionUtils;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.StreamingResolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Stripes Action class, which handles Quartz Job Execution History tasks.
 * </p>
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding("/scheduler/quartz/ExecHistory.action")
public class ExecHistoryAction extends SelnoTecExtJsAjaxActionBase
{
  ////// CONSTANTS

  private static final Logger log = LoggerFactory.getLogger( ExecHistoryAction.class );

  ////// FIELDS

  @Validate( required = true, on = { "listForJob", "listForTrigger", "listForScheduler", "result", "userData", "log", "executingJobLog" } )
  private Long connectionId;

  /**
   * The Quartz Job Group name. Used to restrict the list to Job Executions of the Job with the specified group
   * and name.
   */
  @Validate( required = true, trim = false, on = "listForJob" )
  private String jobGroupName;

  /**
   * The Quartz Job name. See {@link #jobGroupName}.
   */
  @Validate( required = true, trim = false, on = "listForJob" )
  private String jobName;

  /**
   * The Quartz Trigger Group name. Used to restrict the list to Job Executions of the Job associated with the Trigger with
   * the specified group and name.
   */
  @Validate( required = true, trim = false, on = "listForTrigger" )
  private String triggerGroupName;

  /**
   * The Quartz Trigger name. See {@link #triggerGroupName}.
   */
  @Validate( required = true, trim = false, on = "listForTrigger" )
  private String triggerName;

  /**
   * Identifies the single history entry whose result, user data or log is requested; it is
   * required only for those three events.
   */
  @Validate( required = true, on = { "result", "userData", "log" } )
  private Long execHistoryId;

  /**
   * Comma-separated export column values, which parseExportColumns turns into
   * QuartzExecHistoryExportColumn constants before they reach the service.
   */
  @Validate( required = true, on = { "exportForJob", "exportForTrigger", "exportForScheduler" } )
  private String exportColumns;

  /**
   * Required on exportDownload as well as on the export events, because the service locates the
   * export file from the format and the handle together.
   */
  @Validate( required = true, on = { "exportForJob", "exportForTrigger", "exportForScheduler", "exportDownload" } )
  private TabularDataExportFormat exportFormat;

  /**
   * Together with endTime, this gives the two bounds of the exported period; both are combined
   * with the configured time zone into a TimePeriod.
   */
  @Validate( required = true, on = { "exportForJob", "exportForTrigger", "exportForScheduler" } )
  private Date startTime;

  @Validate( required = true, on = { "exportForJob", "exportForTrigger", "exportForScheduler" } )
  private Date endTime;

  /**
   * Token returned by an earlier export event. The export handlers declare a local variable with
   * the same name, so this field only carries the value sent with exportDownload.
   */
  @Validate( required = true, on = "exportDownload" )
  private String handle;


  /**
   * Optional and possibly null; the list events pass it as the first bound of their TimePeriod and
   * leave the second bound null.
   */
  @Validate
  private Date maxFetchDate;

  /**
   * Optional cap on how many entries the service fetches for the list events; it is passed through
   * as is, null included.
   */
  @Validate
  private Integer maxFetchSize;

  /**
   * Query that the history service applies on both list and export requests. When the service
   * cannot parse it on a list request, the client gets a filterQueryParseError rather than a
   * generic failure.
   */
  private String filterQuery;

  /**
   * startAt and limit are used only by DataPaging, after filtering and sorting, so they pick a
   * window out of the filtered and sorted list.
   */
  @Validate
  private Integer startAt;

  @Validate
  private Integer limit;

  /**
   * ExtJS grid filter and sort parameters, converted by the named type converters; they act on the
   * converted JSON maps, not on the service query.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Identifies the job execution whose logging events executingJobLog returns; it is passed
   * unchanged to the service together with fromIndex.
   */
  @Validate( required = true, on = "executingJobLog" )
  private String jobExecutionId;

  @Validate( required = true, on = "executingJobLog" )
  private Integer fromIndex;

  /**
   * Service beans injected by the Stripes Spring integration under the given bean names;
   * applicationConfigService supplies the timeZone setting used to build every TimePeriod in this
   * class.
   */
  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  @SpringBean( "quartzExecHistoryService" )
  private IQuartzExecHistoryService quartzJobExecHistoryService;


  ////// CONSTRUCTORS

  /**
   * <p>
   * Creates a new <code>ExecHistoryAction</code> instance.
   * </p>
   */
  public ExecHistoryAction()
  {
  }


  ////// GETTER & SETTER METHODS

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

  public Long getExecHistoryId()
  {
    return execHistoryId;
  }

  public void setExecHistoryId( Long execHistoryId )
  {
    this.execHistoryId = execHistoryId;
  }

  public String getExportColumns()
  {
    return exportColumns;
  }

  public void setExportColumns( String exportColumns )
  {
    this.exportColumns = exportColumns;
  }

  public TabularDataExportFormat getExportFormat()
  {
    return exportFormat;
  }

  public void setExportFormat( TabularDataExportFormat exportFormat )
  {
    this.exportFormat = exportFormat;
  }

  public Date getStartTime()
  {
    return startTime;
  }

  public void setStartTime( Date startTime )
  {
    this.startTime = startTime;
  }

  public Date getEndTime()
  {
    return endTime;
  }

  public void setEndTime( Date endTime )
  {
    this.endTime = endTime;
  }

  public String getHandle()
  {
    return handle;
  }

  public void setHandle( String handle )
  {
    this.handle = handle;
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

  public String getJobExecutionId()
  {
    return jobExecutionId;
  }

  public void setJobExecutionId( String jobExecutionId )
  {
    this.jobExecutionId = jobExecutionId;
  }

  public Integer getFromIndex()
  {
    return fromIndex;
  }

  public void setFromIndex( Integer fromIndex )
  {
    this.fromIndex = fromIndex;
  }


  ////// STRIPES EVENT HANDLERS

  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    // The connection is looked up first, and a null result ends the request with a
    // connectionNotFound error carrying the id before any service call is made.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // The configured time zone id goes through TimeZone.getTimeZone, which falls back to GMT for
    // an id it does not recognise.
    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    List<QuartzExecHistory> execHistoryItems;
    try
    {
      // The service both fetches the entries and applies filterQuery, so a malformed query
      // surfaces here as a RuntimeException.
      execHistoryItems = quartzJobExecHistoryService.getExecHistoryForJob( connection, jobGroupName, jobName, TimePeriod.create( maxFetchDate, null, timeZone ), maxFetchSize, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // Only query parse errors become a JSON application error; every other runtime exception is
      // rethrown unchanged.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // The parser message is HTML-escaped before it goes into the error arguments, so a '<' in
        // it arrives as '&lt;'.
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // The list is pre-sized to the fetched count, and each item is converted with null as the
    // second argument.
    List<JsonDataMap> jsExecHistoryItems = new ArrayList<JsonDataMap>( execHistoryItems.size() );

    for ( QuartzExecHistory execHistoryItem : execHistoryItems )
    {
      JsonDataMap jsExecHistoryItem = jsonConverterService.convertQuartzExecHistory( execHistoryItem, null );
      jsExecHistoryItems.add( jsExecHistoryItem );
    }

    // Filtering runs before total is recorded, so total counts every entry that passes the grid
    // filter, not only the page sent back: with 120 fetched entries of which 50 match and a limit
    // of 10, total is 50.
    DataFiltering filtering = new DataFiltering( filter );
    jsExecHistoryItems = filtering.apply( jsExecHistoryItems );
    jsRoot.put( "total", jsExecHistoryItems.size() );

    // Sorting uses the request locale and runs before paging, so each page is a slice of the fully
    // sorted list rather than a sorted slice.
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsExecHistoryItems = sorting.apply( jsExecHistoryItems );

    DataPaging paging = new DataPaging( startAt, limit );
    jsExecHistoryItems = paging.apply( jsExecHistoryItems );

    jsRoot.put( "data", jsExecHistoryItems );

    // The JSON root holds success, total and data.
    return createJsonResolution( jsRoot );
  }

  /**
   * Same flow as onListForJob, except that the service selects entries by trigger group and
   * trigger name instead of job group and job name.
   */
  @HandlesEvent( "listForTrigger" )
  public Resolution onListForTrigger()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    List<QuartzExecHistory> execHistoryItems;
    try
    {
      execHistoryItems = quartzJobExecHistoryService.getExecHistoryForTrigger(
          connection, triggerGroupName, triggerName, TimePeriod.create( maxFetchDate, null, timeZone ), maxFetchSize, filterQuery );
    }
    catch ( RuntimeException e )
    {
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsExecHistoryItems = new ArrayList<JsonDataMap>( execHistoryItems.size() );

    for ( QuartzExecHistory execHistoryItem : execHistoryItems )
    {
      JsonDataMap jsExecHistoryItem = jsonConverterService.convertQuartzExecHistory( execHistoryItem, null );
      jsExecHistoryItems.add( jsExecHistoryItem );
    }

    DataFiltering filtering = new DataFiltering( filter );
    jsExecHistoryItems = filtering.apply( jsExecHistoryItems );
    jsRoot.put( "total", jsExecHistoryItems.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsExecHistoryItems = sorting.apply( jsExecHistoryItems );

    DataPaging paging = new DataPaging( startAt, limit );
    jsExecHistoryItems = paging.apply( jsExecHistoryItems );

    jsRoot.put( "data", jsExecHistoryItems );

    return createJsonResolution( jsRoot );
  }

  /**
   * Lists entries across the whole scheduler without a job or trigger restriction; apart from that
   * it runs the same fetch, convert, filter, count, sort and page sequence as the other list
   * events.
   */
  @HandlesEvent( "listForScheduler" )
  public Resolution onListForScheduler()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    StopWatch sw = new StopWatch().start();

    List<QuartzExecHistory> execHistoryItems;
    try
    {
      // Unlike the job and trigger variants, this service call takes no names, only the period,
      // the fetch cap and the query.
      execHistoryItems = quartzJobExecHistoryService.getExecHistoryForScheduler( connection, TimePeriod.create( maxFetchDate, null, timeZone ), maxFetchSize, filterQuery );
    }
    catch ( RuntimeException e )
    {
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    sw.stop();

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsExecHistoryItems = new ArrayList<JsonDataMap>( execHistoryItems.size() );

    sw.start();
    for ( QuartzExecHistory execHistoryItem : execHistoryItems )
    {
      JsonDataMap jsExecHistoryItem = jsonConverterService.convertQuartzExecHistory( execHistoryItem, null );
      jsExecHistoryItems.add( jsExecHistoryItem );
    }
    sw.stop();

    DataFiltering filtering = new DataFiltering( filter );
    sw.start();
    jsExecHistoryItems = filtering.apply( jsExecHistoryItems );
    sw.stop();

    jsRoot.put( "total", jsExecHistoryItems.size() );

    DataSorting sorting = new DataSorting( getLocale(), sort );
    sw.start();
    jsExecHistoryItems = sorting.apply( jsExecHistoryItems );
    sw.stop();

    DataPaging paging = new DataPaging( startAt, limit );
    sw.start();
    jsExecHistoryItems = paging.apply( jsExecHistoryItems );
    sw.stop();

    jsRoot.put( "data", jsExecHistoryItems );

    return createJsonResolution( jsRoot );
  }

  /**
   * Returns the stored result of one history entry as the data value; execHistoryId is required
   * for this event.
   */
  @HandlesEvent( "result" )
  public Resolution onResult()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // The string is placed under data exactly as the service returns it.
    String result = quartzJobExecHistoryService.getResult( connection, execHistoryId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    jsRoot.put( "data", result );

    return createJsonResolution( jsRoot );
  }

  /**
   * Same shape as onResult, but it returns the entry's user data string.
   */
  @HandlesEvent( "userData" )
  public Resolution onUserData()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    String userData = quartzJobExecHistoryService.getUserData( connection, execHistoryId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    jsRoot.put( "data", userData );

    return createJsonResolution( jsRoot );
  }

  /**
   * Starts an export for one job and returns only a handle; the file itself is fetched later
   * through exportDownload. On top of authentication, the caller needs the export permission.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_HISTORY_EXPORT )
  @HandlesEvent( "exportForJob" )
  public Resolution onExportForJob()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // Unlike the list events, the period here has both bounds, startTime and endTime. The
    // application URL is passed to the service along with the format, the parsed columns, the
    // period and filterQuery.
    String handle = quartzJobExecHistoryService.exportExecHistoryForJob( connection, jobGroupName, jobName, exportFormat,
        parseExportColumns( exportColumns ), TimePeriod.create( startTime, endTime, timeZone ), filterQuery, getApplicationUrl() );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // The handle is nested under data.handle, and the client must send it back together with
    // exportFormat to exportDownload.
    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "handle", handle );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  /**
   * Like onExportForJob, but restricted to entries selected by trigger group and trigger name.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_HISTORY_EXPORT )
  @HandlesEvent( "exportForTrigger" )
  public Resolution onExportForTrigger()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    String handle = quartzJobExecHistoryService.exportExecHistoryForTrigger( connection, triggerGroupName, triggerName,
        exportFormat, parseExportColumns( exportColumns ), TimePeriod.create( startTime, endTime, timeZone ), filterQuery, getApplicationUrl() );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "handle", handle );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  /**
   * Like onExportForJob, but covering the whole scheduler without a job or trigger restriction.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_HISTORY_EXPORT )
  @HandlesEvent( "exportForScheduler" )
  public Resolution onExportForScheduler()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    String handle = quartzJobExecHistoryService.exportExecHistoryForScheduler( connection, exportFormat,
        parseExportColumns( exportColumns ), TimePeriod.create( startTime, endTime, timeZone ), filterQuery, getApplicationUrl() );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "handle", handle );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  /**
   * Second step of an export. It needs no connection, only the format and handle from an earlier
   * export event, and it is guarded by the same export permission.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_HISTORY_EXPORT )
  @HandlesEvent( "exportDownload" )
  public Resolution onExportDownload()
  {
    final File exportFile = quartzJobExecHistoryService.getExportFileForHandle( exportFormat, handle );

    // A missing file, for example one that an earlier download already deleted, is logged and
    // answered with null.
    if ( exportFile.exists() )
    {
      try
      {
        // getMimeType throws ActionException for any format other than CSV.
        String mimeType = getMimeType( exportFormat );

        // The file is opened here, and that can throw FileNotFoundException if the file disappears
        // after the exists check; the IOException branch catches that case.
        StreamingResolution res = new StreamingResolution( mimeType, new FileInputStream( exportFile ) )
        {
          @Override
          protected void stream( HttpServletResponse response ) throws Exception
          {
            // Deletion follows super.stream, so the file is removed once its bytes have been
            // written; if streaming throws, the delete is skipped and the file stays.
            super.stream( response );

            // delete the export file
            exportFile.delete();
          }
        };

        // The download is offered under the export file's own name.
        res.setFilename( exportFile.getName() );

        return res;
      }
      catch ( IOException e )
      {
        // Logs the file together with the cause and answers null.
        log.error( "Error reading export file: " + exportFile, e );
        return null;
      }
    }
    else
    {
      log.error( "Export file: " + exportFile + " does not exist." );
      return null;
    }
  }

  /**
   * Returns the logging events recorded for one history entry, placed directly under data for the
   * JSON resolution.
   */
  @HandlesEvent( "log" )
  public Resolution onLog()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    List<LoggingEvent> loggingEvents = quartzJobExecHistoryService.getLog( connection, execHistoryId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    jsRoot.put( "data", loggingEvents );

    return createJsonResolution( jsRoot );
  }

  @HandlesEvent( "executingJobLog" )
  public Resolution onExecutingJobLog()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // jobExecutionId and fromIndex are both required for this event, and the LoggingEventsInfo the
    // service returns goes under data unchanged.
    LoggingEventsInfo loggingEvents = quartzJobExecHistoryService.getExecutingJobLoggingEvents( connection, jobExecutionId, fromIndex );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", loggingEvents );

    return createJsonResolution( jsRoot );
  }


  ////// PRIVATE METHODS

  private List<QuartzExecHistoryExportColumn> parseExportColumns( String exportColumns )
  {
    // When exportColumns is null, the result is an empty list.
    List<QuartzExecHistoryExportColumn> exportColumnList = new ArrayList<QuartzExecHistoryExportColumn>();

    if ( exportColumns != null )
    {
      // Items are not trimmed, so "A, B" passes " B" to fromValue. An empty string still yields
      // one empty item, because split returns the whole input when no comma occurs.
      for ( String item : exportColumns.split( "," ) )
      {
        exportColumnList.add( QuartzExecHistoryExportColumn.fromValue( item ) );
      }
    }

    return exportColumnList;
  }

  /**
   * Maps an export format to the response content type: CSV is sent as UTF-8 text/csv, and every
   * other format throws ActionException.
   */
  private String getMimeType( TabularDataExportFormat exportFormat )
  {
    switch ( exportFormat )
    {
      case CSV:
        return "text/csv; charset=utf-8";

      default:
        throw new ActionException( "Unsupported export format: " + exportFormat );
    }
  }
}
