/*
 * Serves the browser's Ajax requests about the execution history of a Quartz scheduler connection.
 * It lists history entries for a job, a trigger or a whole scheduler, exports them to a file, and
 * returns the result, user data or log of one entry or of a job that is still running. Stripes
 * fills the fields from request parameters through the setters and checks the parameters each
 * event requires before calling the handler. Each handler then resolves the connection, calls the
 * history service and wraps the output in a JSON map with a success flag. Exports and log saves
 * take two requests: the first returns a handle, and a later download event streams the file for
 * that handle and deletes it.
 */
package com.selnotec.web.extjs.scheduler.quartz;

import com.selnotec.api.web.initializer.IApplicationInitializer;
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
import com.selnotec.core.connection.IConnectionConfigService;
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
import com.selnotec.web.convert.common.JsonTimePeriodTypeConverter;
import com.selnotec.web.extjs.ActionUtils;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

@RequiresAuthentication
@CheckLicense
@UrlBinding( "/scheduler/quartz/QuartzExecHistory.action" )
public class QuartzExecHistoryAction
    extends SelnoTecExtJsAjaxActionBase
{
  /**
   * SLF4J logger for this class.
   */
  private static final Logger log = LoggerFactory.getLogger( QuartzExecHistoryAction.class );

  /**
   * Supplies the "viewLog.maxEvents" cap that onLog applies when trimming a log for the JSON
   * response.
   */
  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  @SpringBean( "applicationInitializer" )
  private IApplicationInitializer applicationInitializer;

  /**
   * Per-connection settings: the "timeZone" applied to fetch and export periods, and the
   * "timestampFormat" used to render timestamps in listed rows.
   */
  @SpringBean( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  /**
   * Unique identifier of the scheduler connection whose exec history the action
   * should fetch.
   */
  @Validate( required = true,
             on = { "listForJob", "exportForJob", "listForTrigger", "exportForTrigger", "listForScheduler", "exportForScheduler", "result", "userData", "log", "logSave", "executingJobLog", "executingJobLogSave" } )
  private Long connectionId;

  /**
   * Passed to SchedulerActionUtils to resolve connectionId into a SchedulerConnection. A null
   * result is answered with a "connectionNotFound" error by every handler that uses it.
   */
  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Unique identifier of the execution history entry.
   */
  @Validate( required = true, on = { "result", "userData", "log", "logSave" } )
  private Long execHistoryId;

  /**
   * Comma-separated list of Quartz exec history data columns to be exported.
   */
  @Validate( required = true, on = { "exportForJob", "exportForTrigger", "exportForScheduler" } )
  private String exportColumns;

  /**
   * Export format.
   */
  @Validate( required = true, on = { "exportForJob", "exportForTrigger", "exportForScheduler", "exportDownload" } )
  private TabularDataExportFormat exportFormat;

  /**
   * Time period for which the history entries should be exported.
   */
  @Validate( required = true,
             on = { "exportForJob", "exportForTrigger", "exportForScheduler" },
             converter = JsonTimePeriodTypeConverter.class )
  private TimePeriod exportPeriod;

  /**
   * Time period for which the history entries should be fetched.
   */
  @Validate( required = true,
             on = { "listForJob", "listForTrigger", "listForScheduler" },
             converter = JsonTimePeriodTypeConverter.class )
  private TimePeriod fetchPeriod;

  /**
   * Data filter to be applied on the fetched list of history entries.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * Index filter query.
   */
  private String filterQuery;

  /**
   * From index of the logging events chunk to return.
   */
  @Validate( required = true, on = "executingJobLog" )
  private Integer fromIndex;

  /**
   * Export/logging events file download handle.
   */
  @Validate( required = true, on = { "exportDownload", "logDownload", "executingJobLogDownload" } )
  private String handle;

  /**
   * Unique identifier of the execution of a Quartz job for which log is to be returned.
   */
  @Validate( required = true, on = { "executingJobLog", "executingJobLogSave" } )
  private String jobExecutionId;

  /**
   * Job group name.
   */
  @Validate( required = true,
             trim = false,
             on = "listForJob" )
  private String jobGroupName;

  /**
   * Job name.
   */
  @Validate( required = true,
             trim = false,
             on = "listForJob" )
  private String jobName;

  /**
   * Turns each QuartzExecHistory into the JSON map that the in-memory filtering, sorting and
   * paging work on.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Optional limit of objects fetched by the one "Page" of data.
   */
  @Validate
  private Integer limit;

  /**
   * Maximum fetch size.
   */
  @Validate
  private Integer maxFetchSize;

  /**
   * Does all the data work: fetching, exporting, saving logs and mapping download handles back to
   * files.
   */
  @SpringBean( "quartzExecHistoryService" )
  private IQuartzExecHistoryService quartzExecHistoryService;

  /**
   * Optional data sorter object.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Optional index into the complete list of filtered objects to fetch the data from.
   */
  @Validate
  private Integer startAt;

  /**
   * Trigger group name.
   */
  @Validate( required = true,
             trim = false,
             on = "listForTrigger" )
  private String triggerGroupName;

  /**
   * Trigger name.
   */
  @Validate( required = true,
             trim = false,
             on = "listForTrigger" )
  private String triggerName;


  /**
   * Stripes binds request parameters through these getter/setter pairs, so a field without a
   * setter would never be filled from the request.
   */
  public Long getConnectionId()
  {
    return connectionId;
  }


  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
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


  public TimePeriod getExportPeriod()
  {
    return exportPeriod;
  }


  public void setExportPeriod( TimePeriod exportPeriod )
  {
    this.exportPeriod = exportPeriod;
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


  public Integer getFromIndex()
  {
    return fromIndex;
  }


  public void setFromIndex( Integer fromIndex )
  {
    this.fromIndex = fromIndex;
  }


  public String getHandle()
  {
    return handle;
  }


  public void setHandle( String handle )
  {
    this.handle = handle;
  }


  public String getJobExecutionId()
  {
    return jobExecutionId;
  }


  public void setJobExecutionId( String jobExecutionId )
  {
    this.jobExecutionId = jobExecutionId;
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
   * Returns one chunk of the logging events of a job execution that is still running, starting at
   * fromIndex. The client can poll again with a higher index to follow the log as it grows. What
   * the chunk holds is decided by the service's LoggingEventsInfo.
   */
  @HandlesEvent( "executingJobLog" )
  public Resolution onExecutingJobLog()
  {
    // connectionId is required for this event, so it is non-null here, and the toString call in
    // the error branch cannot meet null.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // fetch the section of the logging events starting at the fromIndex
    LoggingEventsInfo loggingEvents = quartzExecHistoryService.getExecutingJobLoggingEvents( connection, jobExecutionId, fromIndex );
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    // The LoggingEventsInfo object goes into the map as it is, and the JSON resolution serializes
    // it.
    jsRoot.put( "data", loggingEvents );
    return createJsonResolution( jsRoot );
  }


  /**
   * Download step for executingJobLogSave. It reuses the regular log download because both saves
   * produce handles that getLogFileForHandle resolves from the same handle field.
   */
  @HandlesEvent( "executingJobLogDownload" )
  public Resolution onExecutingJobLogDownload()
  {
    // Runs the full onLogDownload logic, including deleting the file after streaming, so a handle
    // can be downloaded once.
    return onLogDownload();
  }


  /**
   * First step of downloading a running job's log: the service writes the log to a file and
   * returns a handle. The client passes that handle to executingJobLogDownload.
   */
  @HandlesEvent( "executingJobLogSave" )
  public Resolution onExecutingJobLogSave()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // The local variable shadows the handle field. The field is only read by the download events,
    // so it is not touched here.
    String handle = quartzExecHistoryService.saveExecutingJobLog( connection, jobExecutionId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "handle", handle );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }


  /**
   * Second step of an export. It streams the file produced by one of the export events for the
   * given format and handle, then deletes it. The same exportFormat must be sent as in the export
   * request, because the file is looked up by format and handle together.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_HISTORY_EXPORT )
  @HandlesEvent( "exportDownload" )
  public Resolution onExportDownload()
  {
    // The file is declared final because the anonymous resolution below refers to it in order to
    // delete it after streaming.
    final File exportFile = quartzExecHistoryService.getExportFileForHandle( exportFormat, handle );

    if ( exportFile.exists() )
    {
      try
      {
        // For any format other than CSV this throws ActionException, which is not an IOException,
        // so the catch below does not handle it.
        String mimeType = getMimeType( exportFormat );

        // Overrides stream so the file is deleted only after its bytes have been written to the
        // response. A second download with the same handle then finds no file and takes the error
        // branch.
        StreamingResolution res = new StreamingResolution( mimeType, new FileInputStream( exportFile ) )
        {
          @Override
          protected void stream( HttpServletResponse response )
              throws Exception
          {
            super.stream( response );
            // The deletion result is not checked. If delete fails, the file stays on disk and the
            // response is unaffected.
            exportFile.delete();
          }
        };

        // Sets the download name sent to the browser to the export file's own name.
        res.setFilename( exportFile.getName() );
        return res;
      }
      catch ( IOException e )
      {
        // Reached when the file disappears or cannot be opened between the exists check and the
        // FileInputStream constructor.
        log.error( "Error reading export file: " + exportFile, e );
      }
    }
    else
    {
      log.error( "Export file: " + exportFile + " does not exist." );
    }

    // Both failure paths only log and then return null to Stripes, with no JSON error body.
    return null;
  }

  /**
   * Starts an export of one job's history over exportPeriod and answers with a handle for
   * exportDownload. exportColumns picks and orders the columns, filterQuery narrows the rows, and
   * the application URL is passed to the service along with them.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_HISTORY_EXPORT )
  @HandlesEvent( "exportForJob" )
  public Resolution onExportForJob()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // override the time zone identifier in the export period with the system
    // time zone configured by the connection
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    // The period arrives in JSON with its own time zone identifier. Replacing it with the
    // connection's configured zone makes period boundaries match the scheduler's clock rather than
    // the browser's.
    exportPeriod.overrideTimeZone( timeZone );

    // The handle field is not set here; the client must send the returned handle back on
    // exportDownload.
    String handle = quartzExecHistoryService.exportExecHistoryForJob( connection, jobGroupName, jobName, exportFormat, parseExportColumns( exportColumns ), exportPeriod, filterQuery, getApplicationUrl() );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "handle", handle );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }


  /**
   * Same export flow as onExportForJob, but it covers every job and trigger of the connection, so
   * no job or trigger names are needed.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_HISTORY_EXPORT )
  @HandlesEvent( "exportForScheduler" )
  public Resolution onExportForScheduler()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // override the time zone identifier in the export period with the system
    // time zone configured by the connection
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    // Overrides the period's zone with the connection's configured zone before the service sees
    // it, as in the other export and list events.
    exportPeriod.overrideTimeZone( timeZone );

    String handle = quartzExecHistoryService.exportExecHistoryForScheduler( connection, exportFormat, parseExportColumns( exportColumns ), exportPeriod, filterQuery, getApplicationUrl() );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "handle", handle );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }


  /**
   * Same export flow as onExportForJob, but restricted to one trigger, identified by
   * triggerGroupName and triggerName. Both are bound untrimmed.
   */
  @RequiresAnyPermissions( Permission.QUARTZ_EXEC_HISTORY_EXPORT )
  @HandlesEvent( "exportForTrigger" )
  public Resolution onExportForTrigger()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // override the time zone identifier in the export period with the system
    // time zone configured by the connection
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    exportPeriod.overrideTimeZone( timeZone );

    String handle = quartzExecHistoryService.exportExecHistoryForTrigger( connection, triggerGroupName, triggerName, exportFormat, parseExportColumns( exportColumns ), exportPeriod, filterQuery, getApplicationUrl() );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "handle", handle );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }


  /**
   * Lists one job's history for the grid. The service fetches entries within fetchPeriod, limited
   * by maxFetchSize and filterQuery. The rows are then converted to JSON and filtered, counted,
   * sorted and paged in memory, in that order. Because paging comes last, the service is asked for
   * the whole set on every page request.
   */
  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // override the time zone identifier in the fetch period with the system time
    // zone configured by the connection
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    // Mutates the bound fetchPeriod in place, so it must happen before the service call below
    // reads it.
    fetchPeriod.overrideTimeZone( timeZone );

    // fetch the exec history
    List<QuartzExecHistory> execHistoryItems;
    try
    {
      // maxFetchSize is optional and may be null. It is handed to the service unchanged, and the
      // service decides the cap.
      execHistoryItems = quartzExecHistoryService.getExecHistoryForJob( connection, jobGroupName, jobName, fetchPeriod, maxFetchSize, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // A malformed filterQuery shows up as a RuntimeException from the index search. Only that
      // case becomes a "filterQueryParseError" response; any other runtime failure is rethrown to
      // the framework.
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // The parser message is HTML-escaped, so any markup in the user's query text is shown
        // literally by the client.
        return createJsonApplicationErrorResolution( "filterQueryParseError", new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      else
      {
        throw e;
      }
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // convert objects in the list to JSON using the JSON converter
    List<JsonDataMap> jsExecHistoryItems = new ArrayList<JsonDataMap>( execHistoryItems.size() );
    Locale locale = getLocale();
    // The format is resolved for the request locale and this connection. The converted rows
    // therefore already carry formatted timestamps, and those strings are what the filters and
    // sorter see.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzExecHistory execHistoryItem : execHistoryItems )
    {
      JsonDataMap jsExecHistoryItem = jsonConverterService.convertQuartzExecHistory( execHistoryItem, timestampFormat );
      jsExecHistoryItems.add( jsExecHistoryItem );
    }

    // 1. apply the data filters
    DataFiltering filtering = new DataFiltering( filter );
    // Filters the JSON maps, not the domain objects, so filter property names must match the keys
    // that convertQuartzExecHistory produces.
    jsExecHistoryItems = filtering.apply( jsExecHistoryItems );

    // set the total number of filtered objects in the list
    jsRoot.put( "total", jsExecHistoryItems.size() );

    // 2. apply the sorter
    DataSorting sorting = new DataSorting( locale, sort );
    // Sorts before paging, so a page is a slice of the sorted result rather than a sorted slice.
    jsExecHistoryItems = sorting.apply( jsExecHistoryItems );

    // 3. apply the page
    DataPaging paging = new DataPaging( startAt, limit );
    // startAt and limit are optional. Both are handed to DataPaging as they are, null included.
    jsExecHistoryItems = paging.apply( jsExecHistoryItems );

    jsRoot.put( "data", jsExecHistoryItems );

    return createJsonResolution( jsRoot );
  }


  /**
   * Same list pipeline as onListForJob, over the history of the whole scheduler connection instead
   * of one job.
   */
  @HandlesEvent( "listForScheduler" )
  public Resolution onListForScheduler()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // override the time zone identifier in the fetch period with the system time
    // zone configured by the connection
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    fetchPeriod.overrideTimeZone( timeZone );

    // fetch the exec history
    List<QuartzExecHistory> execHistoryItems;
    try
    {
      // Failures are handled the same way as in onListForJob. A query parse error becomes an
      // HTML-escaped error response, and anything else is rethrown.
      execHistoryItems = quartzExecHistoryService.getExecHistoryForScheduler( connection, fetchPeriod, maxFetchSize, filterQuery );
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

    // convert objects in the list to JSON using the JSON converter
    List<JsonDataMap> jsExecHistoryItems = new ArrayList<JsonDataMap>( execHistoryItems.size() );
    Locale locale = getLocale();
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzExecHistory execHistoryItem : execHistoryItems )
    {
      JsonDataMap jsExecHistoryItem = jsonConverterService.convertQuartzExecHistory( execHistoryItem, timestampFormat );
      jsExecHistoryItems.add( jsExecHistoryItem );
    }

    // 1. apply the data filters
    DataFiltering filtering = new DataFiltering( filter );
    // As in onListForJob, filtering runs before total is recorded, and sorting runs before paging.
    jsExecHistoryItems = filtering.apply( jsExecHistoryItems );

    // set the total number of filtered objects in the list
    jsRoot.put( "total", jsExecHistoryItems.size() );

    // 2. apply the sorter
    DataSorting sorting = new DataSorting( locale, sort );
    jsExecHistoryItems = sorting.apply( jsExecHistoryItems );

    // 3. apply the page
    DataPaging paging = new DataPaging( startAt, limit );
    jsExecHistoryItems = paging.apply( jsExecHistoryItems );

    jsRoot.put( "data", jsExecHistoryItems );

    return createJsonResolution( jsRoot );
  }


  /**
   * Same list pipeline as onListForJob, restricted to one trigger, identified by triggerGroupName
   * and triggerName.
   */
  @HandlesEvent( "listForTrigger" )
  public Resolution onListForTrigger()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // override the time zone identifier in the fetch period with the system time
    // zone configured by the connection
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    fetchPeriod.overrideTimeZone( timeZone );

    // fetch the exec history
    List<QuartzExecHistory> execHistoryItems;
    try
    {
      // This call is the only place the trigger names are used. Both are bound untrimmed, so
      // surrounding whitespace is part of the name.
      execHistoryItems = quartzExecHistoryService.getExecHistoryForTrigger( connection, triggerGroupName, triggerName, fetchPeriod, maxFetchSize, filterQuery );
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

    // convert objects in the list to JSON using the JSON converter
    List<JsonDataMap> jsExecHistoryItems = new ArrayList<JsonDataMap>( execHistoryItems.size() );
    Locale locale = getLocale();
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzExecHistory execHistoryItem : execHistoryItems )
    {
      JsonDataMap jsExecHistoryItem = jsonConverterService.convertQuartzExecHistory( execHistoryItem, timestampFormat );
      jsExecHistoryItems.add( jsExecHistoryItem );
    }

    // 1. apply the data filters
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering, total, sorting and paging run in the same order as in onListForJob, and for the
    // same reasons.
    jsExecHistoryItems = filtering.apply( jsExecHistoryItems );

    // set the total number of filtered objects in the list
    jsRoot.put( "total", jsExecHistoryItems.size() );

    // 2. apply the sorter
    DataSorting sorting = new DataSorting( locale, sort );
    jsExecHistoryItems = sorting.apply( jsExecHistoryItems );

    // 3. apply the page
    DataPaging paging = new DataPaging( startAt, limit );
    jsExecHistoryItems = paging.apply( jsExecHistoryItems );

    jsRoot.put( "data", jsExecHistoryItems );

    return createJsonResolution( jsRoot );
  }


  /**
   * Returns the logging events recorded for one finished history entry, trimmed to the configured
   * maximum. Flags tell the client whether the list is complete and how many events exist in
   * total.
   */
  @HandlesEvent( "log" )
  public Resolution onLog()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // fetch the logging events
    List<LoggingEvent> loggingEvents = quartzExecHistoryService.getLog( connection, execHistoryId );
    // The size is recorded before trimming so totalCount and the complete flag reflect the full
    // log.
    int totalSize = loggingEvents.size();

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // limit the number of log events serialized in the JSON response
    int maxLoggingEvents = applicationConfigService.getInteger( "viewLog.maxEvents" );
    // Keeps the newest events, the tail of the list. For example, with 5000 events and a cap of
    // 1000, subList(4000, 5000) is returned, complete is false, totalCount is 5000 and
    // returnedCount is 1000.
    if ( loggingEvents.size() > maxLoggingEvents )
    {
      loggingEvents = loggingEvents.subList( loggingEvents.size() - maxLoggingEvents, loggingEvents.size() );
    }

    // set a flag indicating whether the returned data are complete
    jsRoot.put( "complete", totalSize == loggingEvents.size() );

    jsRoot.put( "totalCount", totalSize );
    jsRoot.put( "returnedCount", loggingEvents.size() );
    jsRoot.put( "data", loggingEvents );

    return createJsonResolution( jsRoot );
  }


  /**
   * Streams a saved log file as plain text for the handle from logSave or executingJobLogSave,
   * then deletes it. It follows the same pattern as onExportDownload: it logs and returns null
   * when the file is missing or cannot be opened.
   */
  @HandlesEvent( "logDownload" )
  public Resolution onLogDownload()
  {
    // No connection is needed here: the handle alone locates the file, which is why connectionId
    // is not required for this event.
    final File logFile = quartzExecHistoryService.getLogFileForHandle( handle );

    if ( logFile.exists() )
    {
      try
      {
        StreamingResolution res = new StreamingResolution( "text/plain", new FileInputStream( logFile ) )
        {
          @Override
          protected void stream( HttpServletResponse response )
              throws Exception
          {
            // The delete runs only after super.stream has finished writing, so the response is
            // complete before the file goes away.
            super.stream( response );
            logFile.delete();
          }
        };

        res.setFilename( logFile.getName() );
        return res;
      }
      catch ( IOException e )
      {
        log.error( "Error reading log file: " + logFile, e );
      }
    }
    else
    {
      log.error( "Log file: " + logFile + " does not exist." );
    }

    return null;
  }


  /**
   * First step of downloading a finished entry's full log, without the cap that onLog applies. The
   * service writes the log to a file, and the returned handle is later passed to logDownload.
   */
  @HandlesEvent( "logSave" )
  public Resolution onLogSave()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // save the log and obtain its download handle
    String handle = quartzExecHistoryService.saveLog( connection, execHistoryId );

    // The handle is nested under "data", the same response shape used by the export events and
    // executingJobLogSave.
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "handle", handle );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }


  /**
   * Returns the stored result of one history entry as a single string under "data". The service
   * loads it by connection and execHistoryId.
   */
  @HandlesEvent( "result" )
  public Resolution onResult()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // fetch the result
    String result = quartzExecHistoryService.getResult( connection, execHistoryId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", result );

    return createJsonResolution( jsRoot );
  }


  /**
   * Returns the stored user data of one history entry as a single string, in the same response
   * shape as onResult.
   */
  @HandlesEvent( "userData" )
  public Resolution onUserData()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // fetch the user data
    String userData = quartzExecHistoryService.getUserData( connection, execHistoryId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    jsRoot.put( "data", userData );

    return createJsonResolution( jsRoot );
  }


  /**
   * Maps an export format to the Content-Type of its download. Only CSV is mapped, as UTF-8
   * text/csv. Any other value fails the download request with an ActionException.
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


  /**
   * Turns the comma-separated column list into enum values, in the order given and with duplicates
   * kept. For example, "A,B" yields two entries, A then B.
   */
  private List<QuartzExecHistoryExportColumn> parseExportColumns( String exportColumns )
  {
    List<QuartzExecHistoryExportColumn> exportColumnList = new ArrayList<QuartzExecHistoryExportColumn>();

    // A null list gives an empty result instead of failing. exportColumns is required on the
    // export events, so this case does not arise there.
    if ( exportColumns != null )
    {
      // Items are not trimmed, so "A, B" passes " B" to fromValue. How fromValue treats a value it
      // does not recognise is up to that enum.
      for ( String item : exportColumns.split( "," ) )
      {
        exportColumnList.add( QuartzExecHistoryExportColumn.fromValue( item ) );
      }
    }

    return exportColumnList;
  }
}
