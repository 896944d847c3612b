/*
 * Serves the job-chain screens of an ExtJS client as a Stripes action bean, answering each AJAX
 * event with a JSON response. Stripes binds and validates request parameters into the fields, then
 * calls the handler chosen by the event name. Each handler first resolves the scheduler connection
 * and returns a connectionNotFound error if it is missing, then works through the job-chain
 * service. The three list events share one pipeline: fetch the chains, convert them to JSON maps,
 * then filter, count, sort and page them in memory. Add and update check name uniqueness and then
 * the enabled time window before they write anything.
 */
package com.selnotec.web.extjs.scheduler.quartz.chain;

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
import com.selnotec.core.scheduler.quartz.chain.IQuartzJobChainService;
import com.selnotec.domain.convert.common.DayTimeConverter;
import com.selnotec.domain.model.DayTimeUtils;
import com.selnotec.domain.model.common.DayTime;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobChain;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.quartz.JsonJobChainTypeConverter;
import com.selnotec.web.extjs.scheduler.CommonActionUtils;
import com.selnotec.web.stripes.interceptor.CheckLicense;

import java.util.ArrayList;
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
 * Each public event handler returns a JSON resolution built by the ExtJS AJAX base class, with a
 * success flag and, where there is any, a data payload. The fields are per-request state filled in
 * by Stripes before the handler runs.
 */
@CheckLicense
@UrlBinding("/scheduler/quartz/chain/JobChain.action")
public class JobChainAction
        extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( JobChainAction.class );

  /**
   * Required for all nine events, because every handler begins by looking up the scheduler
   * connection with this id.
   */
  @Validate( required = true, on = { "listForScheduler","listForJob","listForTrigger","get","add", "update", "delete", "enable", "disable" } )
  private Long connectionId;

  /**
   * Required only for listForJob. With trim turned off, leading or trailing spaces stay part of
   * the group name passed to the service.
   */
  @Validate( required = true, trim = false, on = "listForJob" )
  private String jobGroupName;

  /**
   * Paired with jobGroupName to select the job whose chains listForJob returns. It is not trimmed,
   * for the same reason.
   */
  @Validate( required = true, trim = false, on = "listForJob" )
  private String jobName;

  /**
   * Required only for listForTrigger and not trimmed, so the group name reaches the service
   * exactly as sent.
   */
  @Validate( required = true, trim = false, on = "listForTrigger" )
  private String triggerGroupName;

  /**
   * Paired with triggerGroupName to select the trigger whose chains listForTrigger returns.
   */
  @Validate( required = true, trim = false, on = "listForTrigger" )
  private String triggerName;

  /**
   * Identifies the chain for get, delete, enable and disable. Update does not use this field and
   * reads the id from the submitted jobChain instead.
   */
  @Validate( required = true, on = { "get","delete", "enable", "disable" } )
  private Long jobChainId;

  /**
   * Built from the request's JSON by JsonJobChainTypeConverter, and required for add and update.
   * Both handlers change it by stamping the connection's scheduler object name on it before it is
   * checked and saved.
   */
  @Validate( required = true, on = { "add", "update" }, converter = JsonJobChainTypeConverter.class )
  private QuartzJobChain jobChain;

  /**
   * Optional query handed straight to the service list methods. When it cannot be parsed, the list
   * handlers return a filterQueryParseError instead of failing.
   */
  private String filterQuery;

  /**
   * Offset for DataPaging, applied after filtering and sorting.
   */
  @Validate
  private Integer startAt;

  /**
   * Page size for DataPaging, paired with startAt.
   */
  @Validate
  private Integer limit;

  /**
   * Converted from the ExtJS filter parameter. It is applied to the converted JSON maps, not to
   * the domain objects.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * Converted from the ExtJS sort parameter. Sorting is done with the request locale from
   * getLocale().
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Supplies the configured "timeZone" string that the handlers read.
   */
  @SpringBean( "applicationConfigService" )
  private IApplicationConfigService applicationConfigService;

  /**
   * Used through CommonActionUtils to resolve connectionId into a SchedulerConnection.
   */
  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  /**
   * Turns QuartzJobChain objects into the JsonDataMap form sent to the client.
   */
  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * Does all the reading and writing of job chains for a given connection.
   */
  @SpringBean( "quartzJobChainService" )
  private IQuartzJobChainService jobChainService;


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

  public Long getJobChainId()
  {
    return jobChainId;
  }

  public void setJobChainId( Long jobChainId )
  {
    this.jobChainId = jobChainId;
  }

  public QuartzJobChain getJobChain()
  {
    return jobChain;
  }

  public void setJobChain( QuartzJobChain jobChain )
  {
    this.jobChain = jobChain;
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

  /**
   * Lists every chain of the connection's scheduler. The response has success, total (the count
   * after filtering but before paging) and data (the current page).
   */
  @HandlesEvent( "listForScheduler" )
  public Resolution onListForScheduler()
  {
    SchedulerConnection connection =
            CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    // Stops early with the id in the error arguments, so no service call runs against an unknown
    // connection.
    if( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // get all Job Chains belonging to this scheduler
    List<QuartzJobChain> jobChains;
    // Only index filter query parse errors become a client error here. Any other RuntimeException
    // is rethrown unchanged.
    try
    {
      jobChains =
              jobChainService.getJobChainsForScheduler( connection, filterQuery );
    }
    catch( RuntimeException e )
    {
      // check whether this is an index filter query parse error
      if( CommonActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // The parser message is HTML-escaped because it is shown in the client and can echo
        // characters from the user's query.
        return createJsonApplicationErrorResolution( "filterQueryParseError",
                                                     new Object[] { StringEscapeUtils.escapeHtml4(
                                                             CommonActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // Sized to the fetched list, since every chain yields exactly one JSON map.
    List<JsonDataMap> jsJobChains = new ArrayList<JsonDataMap>( jobChains.size() );

    // convert the Job Chain domain model objects to JSON
    for( QuartzJobChain jobChain : jobChains )
    {
      JsonDataMap jsJobChain = jsonConverterService.convertQuartzJobChain( jobChain, null );
      jsJobChains.add( jsJobChain );
    }

    // filter
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering runs on the JSON maps before the total is taken. If the service returns 30 chains
    // and the filter keeps 12, total is 12 whatever page is requested.
    jsJobChains = filtering.apply( jsJobChains );

    // total
    jsRoot.put( "total", jsJobChains.size() );

    // sort
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting runs before paging so each page is a slice of one overall order, not a sort within a
    // single page.
    jsJobChains = sorting.apply( jsJobChains );

    // page
    DataPaging paging = new DataPaging( startAt, limit );
    // Paging runs last, so data holds only the requested slice while total still counts every
    // filtered row.
    jsJobChains = paging.apply( jsJobChains );

    jsRoot.put( "data", jsJobChains );

    return createJsonResolution( jsRoot );
  }

  /**
   * Same fetch, convert, filter, count, sort and page pipeline as listForScheduler. It differs
   * only in that the service call is limited to the job given by jobGroupName and jobName.
   */
  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    SchedulerConnection connection =
            CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // get all Job Chains belonging to this job
    List<QuartzJobChain> jobChains;
    try
    {
      // The job names are passed exactly as bound, without trimming, together with the optional
      // filterQuery.
      jobChains =
              jobChainService.getJobChainsForJob( connection, jobGroupName, jobName, filterQuery );
    }
    catch( RuntimeException e )
    {
      // check whether this is an index filter query parse error
      if( CommonActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // Same escaped parse-error response as the other list handlers. Other exceptions
        // propagate.
        return createJsonApplicationErrorResolution( "filterQueryParseError",
                                                     new Object[] { StringEscapeUtils.escapeHtml4(
                                                             CommonActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsJobChains = new ArrayList<JsonDataMap>( jobChains.size() );

    // convert the Job Chain domain model objects to JSON
    for( QuartzJobChain jobChain : jobChains )
    {
      JsonDataMap jsJobChain = jsonConverterService.convertQuartzJobChain( jobChain, null );
      jsJobChains.add( jsJobChain );
    }

    // filter
    DataFiltering filtering = new DataFiltering( filter );
    jsJobChains = filtering.apply( jsJobChains );

    // total
    jsRoot.put( "total", jsJobChains.size() );

    // sort
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsJobChains = sorting.apply( jsJobChains );

    // page
    DataPaging paging = new DataPaging( startAt, limit );
    jsJobChains = paging.apply( jsJobChains );

    jsRoot.put( "data", jsJobChains );

    return createJsonResolution( jsRoot );
  }
  
  /**
   * Same pipeline again, with the service call limited to the trigger given by triggerGroupName
   * and triggerName.
   */
  @HandlesEvent( "listForTrigger" )
  public Resolution onListForTrigger()
  {
    SchedulerConnection connection =
            CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // get all Job Chains belonging to this trigger
    List<QuartzJobChain> jobChains;
    try
    {
      jobChains =
              jobChainService.getJobChainsForTrigger( 
                      connection, triggerGroupName, triggerName, filterQuery );
    }
    catch( RuntimeException e )
    {
      // check whether this is an index filter query parse error
      if( CommonActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // The parse-error message is escaped before it is returned, as in the other list events.
        return createJsonApplicationErrorResolution( "filterQueryParseError",
                                                     new Object[] { StringEscapeUtils.escapeHtml4(
                                                             CommonActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsJobChains = new ArrayList<JsonDataMap>( jobChains.size() );

    // convert the Job Chain domain model objects to JSON
    for( QuartzJobChain jobChain : jobChains )
    {
      JsonDataMap jsJobChain = jsonConverterService.convertQuartzJobChain( jobChain, null );
      jsJobChains.add( jsJobChain );
    }

    // filter
    DataFiltering filtering = new DataFiltering( filter );
    jsJobChains = filtering.apply( jsJobChains );

    // total
    jsRoot.put( "total", jsJobChains.size() );

    // sort
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsJobChains = sorting.apply( jsJobChains );

    // page
    DataPaging paging = new DataPaging( startAt, limit );
    jsJobChains = paging.apply( jsJobChains );

    jsRoot.put( "data", jsJobChains );

    return createJsonResolution( jsRoot );
  }

  /**
   * Get Job Chain with the specified id.
   *
   * @return JSON stream
   */
  @HandlesEvent( "get" )
  public Resolution onGet()
  {
    SchedulerConnection connection =
            CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // find the Job Chain...
    QuartzJobChain jobChain = jobChainService.getJobChain( connection, jobChainId );
    // A missing chain is reported with its id as text. jobChainId is never null here, because
    // validation makes it required for the get event.
    if( jobChain == null )
    {
      return createJsonApplicationErrorResolution( "jobChainNotFound", new Object[] { jobChainId.toString() } );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );
    // The single chain is converted the same way as the list entries, so list rows and the detail
    // view share one JSON shape.
    jsRoot.put( "data", jsonConverterService.convertQuartzJobChain( jobChain, null ) );

    return createJsonResolution( jsRoot );
  }

  /**
   * Adds the Job Chain specified in the jobChain parameter.
   *
   * @return JSON stream
   */
  @HandlesEvent( "add" )
  public Resolution onAdd()
  {
    // The connection is resolved first because the submitted chain takes its scheduler object name
    // from it before any check.
    SchedulerConnection connection =
            CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // set the scheduler object name on the Job Chain
    jobChain.setSchedulerObjectName( connection.getSchedulerObjectName() );

    // check whether a job chain with this name doesn't exist yet
    boolean jobChainNameUnique =
            jobChainService.isJobChainNameUnique(
                    connection,
                    jobChain.getName(),
                    jobChain.getJobGroupName(),
                    jobChain.getJobName(),
                    jobChain.getTriggerGroupName(),
                    jobChain.getTriggerName(),
                    new Long[] {} );

    // The empty exclusion array means every existing chain counts against the name. A failed check
    // adds a field error on "name" and stops before the time-window check, so only the name error
    // is reported.
    if( !jobChainNameUnique )
    {
      addLocalizedFieldValidationError( "name", "jobChainNameNotUniqueFieldValidation", new Object[] { jobChain.getName() } );
      return createJsonValidationErrorsResolution();
    }

    // validateJobChain records its own field error, so here only the resolution that carries the
    // collected errors needs to be returned.
    if( !validateJobChain( jobChain ) )
    {
      return createJsonValidationErrorsResolution();
    }

    // insert the Job Chain
    Long jobChainId = jobChainService.addJobChain( connection, jobChain );

    // The id from addJobChain is sent back as data.id so the client can refer to the new chain.
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    JsonDataMap jsData = new JsonDataMap();
    jsData.put( "id", jobChainId );
    jsRoot.put( "data", jsData );

    return createJsonResolution( jsRoot );
  }

  /**
   * Updates the Job Chain specified in the jobChain parameter.
   *
   * @return JSON stream
   */
  @HandlesEvent( "update" )
  public Resolution onUpdate()
  {
    // Unlike get, update takes the target id from the submitted jobChain and not from the
    // jobChainId parameter.
    SchedulerConnection connection =
            CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    // The client's value is overwritten with the connection's scheduler object name before the
    // lookup and the save.
    jobChain.setSchedulerObjectName( connection.getSchedulerObjectName() );

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // find the Job Chain...
    QuartzJobChain existingJobChain = jobChainService.getJobChain( connection, jobChain.getId() );
    // The update is refused with jobChainNotFound when no chain with the submitted id exists on
    // this connection.
    if( existingJobChain == null )
    {
      return createJsonApplicationErrorResolution( "jobChainNotFound", new Object[] { jobChain.getId().toString() } );
    }

    // check whether a job chain with this name doesn't exist yet
    boolean jobChainNameUnique =
            jobChainService.isJobChainNameUnique(
                    connection,
                    jobChain.getName(),
                    jobChain.getJobGroupName(),
                    jobChain.getJobName(),
                    jobChain.getTriggerGroupName(),
                    jobChain.getTriggerName(),
                    new Long[] { jobChain.getId() } );

    // The chain's own id is passed as an exclusion, so keeping its current name does not count as
    // a conflict with itself.
    if( !jobChainNameUnique )
    {
      addLocalizedFieldValidationError( "name", "jobChainNameNotUniqueFieldValidation", new Object[] { jobChain.getName() } );
      return createJsonValidationErrorsResolution();
    }

    if( !validateJobChain( jobChain ) )
    {
      return createJsonValidationErrorsResolution();
    }

    // The submitted object is saved as a whole once both checks pass. The loaded existingJobChain
    // is used only to confirm that the chain exists.
    jobChainService.updateJobChain( connection, jobChain );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Deletes the Job Chain with the specified id.
   *
   * @return JSON stream
   */
  @HandlesEvent( "delete" )
  public Resolution onDelete()
  {
    // The delete goes ahead only after the connection and then the chain are found.
    SchedulerConnection connection =
            CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // find the Job Chain...
    QuartzJobChain jobChain = jobChainService.getJobChain( connection, jobChainId );
    // Checking existence first means an unknown id is reported as jobChainNotFound and never
    // reaches deleteJobChain.
    if( jobChain == null )
    {
      return createJsonApplicationErrorResolution( "jobChainNotFound", new Object[] { jobChainId.toString() } );
    }

    // delete the Job Chain
    jobChainService.deleteJobChain( connection, jobChainId );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Enable the Job Chain with the specified id.
   *
   * @return JSON stream
   */
  @HandlesEvent( "enable" )
  public Resolution onEnable()
  {
    SchedulerConnection connection =
            CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // find the Job Chain...
    QuartzJobChain jobChain = jobChainService.getJobChain( connection, jobChainId );
    if( jobChain == null )
    {
      return createJsonApplicationErrorResolution( "jobChainNotFound", new Object[] { jobChainId.toString() } );
    }

    // enable the Job Chain if it's not already enabled
    if( !jobChain.isEnabled() )
    {
      // The write happens only when the state actually changes, so enabling a chain that is
      // already enabled makes no service call and still reports success.
      jobChain.setEnabled( true );
      // The freshly loaded chain is saved with only its enabled flag changed.
      jobChainService.updateJobChain( connection, jobChain );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Disable the Job Chain with the specified id.
   *
   * @return JSON stream
   */
  @HandlesEvent( "disable" )
  public Resolution onDisable()
  {
    SchedulerConnection connection =
            CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

    if( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
    }

    TimeZone timeZone = TimeZone.getTimeZone( applicationConfigService.getString( "timeZone" ) );

    // find the Job Chain...
    QuartzJobChain jobChain = jobChainService.getJobChain( connection, jobChainId );
    if( jobChain == null )
    {
      return createJsonApplicationErrorResolution( "jobChainNotFound", new Object[] { jobChainId.toString() } );
    }

    // disable the Job Chain if it isn't already disabled
    if( jobChain.isEnabled() )
    {
      // Mirrors onEnable: a chain that is already disabled is left alone and the response is still
      // a success.
      jobChain.setEnabled( false );
      jobChainService.updateJobChain( connection, jobChain );
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Checks the optional daily enabled window. It returns true when either end is null, and
   * otherwise requires DayTimeUtils.after(to, from) to hold. For example, from 08:00 to 07:00
   * fails, while from 08:00 to 17:00 passes.
   */
  private boolean validateJobChain( QuartzJobChain jobChain )
  {
    DayTime enabledFromTime = jobChain.getEnabledFromTime();
    DayTime enabledToTime = jobChain.getEnabledToTime();

    // validate the enable from/to times
    if( enabledFromTime != null && enabledToTime != null &&
            !DayTimeUtils.after( enabledToTime, enabledFromTime ) )
    {
      // The error is attached to the enabledToTime field, with both times formatted by
      // DayTimeConverter as message arguments, to time first.
      addLocalizedFieldValidationError( "enabledToTime",
                                        "mustBeAfterEnabledFromTime",
                                        new Object[] { DayTimeConverter.INSTANCE.toString( enabledToTime ),
                                                       DayTimeConverter.INSTANCE.toString( enabledFromTime ), } );
      // Returning false tells onAdd and onUpdate to stop before writing and to send back the
      // validation errors gathered so far.
      return false;
    }
    return true;
  }
}
