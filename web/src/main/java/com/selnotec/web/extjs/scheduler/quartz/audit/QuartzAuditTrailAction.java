package com.selnotec.web.extjs.scheduler.quartz.audit;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.data.DataFilter;
import com.selnotec.common.web.stripes.action.data.DataFiltering;
import com.selnotec.common.web.stripes.action.data.DataPaging;
import com.selnotec.common.web.stripes.action.data.DataSorter;
import com.selnotec.common.web.stripes.action.data.DataSorting;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataFilterTypeConverter;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataSorterTypeConverter;
import com.selnotec.core.audit.IAuditTrailService;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.domain.model.audit.AuditTrailEntry;
import com.selnotec.domain.model.audit.AuditTrailEntryCategory;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzAuditTrailEntry;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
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

/**
 * <p>This action fetches records from Quartz Scheduler audit trail.</p>
 *
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( "/scheduler/quartz/audit/QuartzAuditTrail.action" )
public class QuartzAuditTrailAction
    extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( QuartzAuditTrailAction.class );

  @SpringBean ( "connectionConfigService" )
  private IConnectionConfigService connectionConfigService;

  @SpringBean ( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @SpringBean ( "auditTrailService" )
  private IAuditTrailService auditTrailService;

  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * The connection ID is required on every event this action handles, so connectionId.toString()
   * in the connectionNotFound branch always has a value.
   */
  @Validate( required = true, on = { "listForScheduler", "listForJob", "listForTrigger", "listForTargetObject" } )
  private Long connectionId;

  /**
   * trim = false keeps job and trigger names exactly as sent, including leading or trailing
   * spaces, so they reach the service unchanged.
   */
  @Validate ( required = true, trim = false, on = { "listForJob" } )
  private String jobGroupName;

  @Validate ( required = true, trim = false, on = { "listForJob" } )
  private String jobName;

  @Validate ( required = true, trim = false, on = { "listForTrigger" } )
  private String triggerGroupName;

  @Validate ( required = true, trim = false, on = { "listForTrigger" } )
  private String triggerName;

  @Validate ( required = true, on = { "listForScheduler", "listForJob", "listForTrigger", "listForTargetObject" }, converter = JsonTimePeriodTypeConverter.class )
  private TimePeriod fetchPeriod;

  /**
   * maxFetchSize is passed to the audit trail service unchanged, null included.
   */
  @Validate
  private Integer maxFetchSize;

  @Validate
  private Integer startAt;

  @Validate
  private Integer limit;

  @Validate ( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  @Validate ( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * filterQuery is passed to the audit trail service, which parses it. filter is applied
   * afterwards to the converted JSON rows, so the two narrow the result in sequence.
   */
  private String filterQuery;

  /**
   * This defaults to false when the request omits it. Only the job and trigger events pass it on;
   * the scheduler and target object events do not read it.
   */
  private Boolean fetchRelated = Boolean.FALSE;

  /**
   * Both fields are required only for listForTargetObject. trim = false keeps the identifier
   * exactly as sent.
   */
  @Validate ( required = true, trim = false, on = { "listForTargetObject" } )
  private String targetObjectId;

  @Validate ( required = true, trim = false, on = { "listForTargetObject" } )
  private AuditTrailEntryCategory category;

  //----------------------------------------------------------------------------------------------

  /**
   * @return the Quartz Scheduler audit trail entry category.
   */
  public AuditTrailEntryCategory getCategory()
  {
    return category;
  }

  /**
   * @param category the Quartz Scheduler audit trail entry category.
   */
  public void setCategory( AuditTrailEntryCategory category )
  {
    this.category = category;
  }

  /**
   * @return the Connection ID.
   */
  public Long getConnectionId()
  {
    return connectionId;
  }

  /**
   * @param connectionId the Connection ID.
   */
  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  /**
   * @return the fetch period.
   */
  public TimePeriod getFetchPeriod()
  {
    return fetchPeriod;
  }

  /**
   * @param fetchPeriod the fetch period.
   */
  public void setFetchPeriod( TimePeriod fetchPeriod )
  {
    this.fetchPeriod = fetchPeriod;
  }

  /**
   * @return whether to fetch Scheduler event chains.
   */
  public Boolean getFetchRelated()
  {
    return fetchRelated;
  }

  /**
   * @param fetchRelated whether to fetch Scheduler event chains.
   */
  public void setFetchRelated( Boolean fetchRelated )
  {
    this.fetchRelated = fetchRelated;
  }

  /**
   * @return the filter definition.
   */
  public DataFilter getFilter()
  {
    return filter;
  }

  /**
   * @param filter the filter definition.
   */
  public void setFilter( DataFilter filter )
  {
    this.filter = filter;
  }

  /**
   * @return the filter query.
   */
  public String getFilterQuery()
  {
    return filterQuery;
  }

  /**
   * @param filterQuery the filter query.
   */
  public void setFilterQuery( String filterQuery )
  {
    this.filterQuery = filterQuery;
  }

  /**
   * @return the Job group name.
   */
  public String getJobGroupName()
  {
    return jobGroupName;
  }

  /**
   * @param jobGroupName the Job group name.
   */
  public void setJobGroupName( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  /**
   * @return the Job name.
   */
  public String getJobName()
  {
    return jobName;
  }

  /**
   * @param jobName the Job name.
   */
  public void setJobName( String jobName )
  {
    this.jobName = jobName;
  }

  /**
   * @return the maximum number of records in the page.
   */
  public Integer getLimit()
  {
    return limit;
  }

  /**
   * @param limit the maximum number of records in the page.
   */
  public void setLimit( Integer limit )
  {
    this.limit = limit;
  }

  /**
   * @return the maximum number of records to fetch from Quartz Scheduler audit trail.
   */
  public Integer getMaxFetchSize()
  {
    return maxFetchSize;
  }

  /**
   * @param maxFetchSize the maximum number of records to fetch from Quartz Scheduler audit trail.
   */
  public void setMaxFetchSize( Integer maxFetchSize )
  {
    this.maxFetchSize = maxFetchSize;
  }

  /**
   * @return the sorter definition.
   */
  public DataSorter getSort()
  {
    return sort;
  }

  /**
   * @param sort the sorter definition.
   */
  public void setSort( DataSorter sort )
  {
    this.sort = sort;
  }

  /**
   * @return record offset that is the first one to be returned in the page.
   */
  public Integer getStartAt()
  {
    return startAt;
  }

  /**
   * @param startAt record offset that is the first one to be returned in the page.
   */
  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
  }

  /**
   * @return the target object ID.
   */
  public String getTargetObjectId()
  {
    return targetObjectId;
  }

  /**
   * @param targetObjectId the target object ID.
   */
  public void setTargetObjectId( String targetObjectId )
  {
    this.targetObjectId = targetObjectId;
  }

  /**
   * @return the trigger group name.
   */
  public String getTriggerGroupName()
  {
    return triggerGroupName;
  }

  /**
   * @param triggerGroupName the trigger group name.
   */
  public void setTriggerGroupName( String triggerGroupName )
  {
    this.triggerGroupName = triggerGroupName;
  }

  /**
   * @return the trigger name.
   */
  public String getTriggerName()
  {
    return triggerName;
  }

  /**
   * @param triggerName the trigger name.
   */
  public void setTriggerName( String triggerName )
  {
    this.triggerName = triggerName;
  }

  //----------------------------------------------------------------------------------------------

  /**
   * <p>This event handler retrieves Quartz Scheduler audit trail entries
   * for the Job associated with the specified Connection.</p>
   *
   * @return the action resolution.
   */
  @RequiresAnyPermissions ( Permission.AUDIT_TRAIL_VIEW )
  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // invalid Connection
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // read the local time zone
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    // The connection's configured time zone is set on the fetch period before the period is handed
    // to the audit trail service. Moving this after the query would leave the query using the
    // period's original zone.
    fetchPeriod.overrideTimeZone( timeZone );

    List<QuartzAuditTrailEntry> entries;
    // Only a failure to parse filterQuery is turned into a filterQueryParseError response. Any
    // other runtime exception is rethrown unchanged. The parser message is HTML-escaped so that
    // markup characters it contains are shown as text.
    try
    {
      // Quartz entries are selected by the connection's scheduler object name, whereas
      // listForScheduler passes the whole connection object.
      entries = auditTrailService.getQuartzEntriesForJob( connection.getSchedulerObjectName(), jobGroupName, jobName, fetchPeriod,
          maxFetchSize, fetchRelated, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // check if the exception was caused by the filterQuery parse error
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // invalid filter query
        return createJsonApplicationErrorResolution( "filterQueryParseError",
            new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      // rethrow the exception
      throw e;
    }

    // create the ExtJS JSON response
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsEntries = new ArrayList<JsonDataMap>( entries.size() );
    Locale locale = getLocale();

    // The timestamp format depends on both the request locale and the connection's own settings.
    // It is applied to each entry during conversion, before filtering and sorting.
    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzAuditTrailEntry entry : entries )
    {
      // Each entry is converted to a JSON map because the filter, sorter and pager all operate on
      // the JSON rows.
      JsonDataMap jsEntry = jsonConverterService.convertAuditTrailEntry( entry, timestampFormat );
      jsEntries.add( jsEntry );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsEntries = filtering.apply( jsEntries );

    // The total is counted after the in-memory filter and before paging. It counts only the
    // entries the audit trail service returned, not every matching entry in the audit trail. For
    // example, if 500 entries are fetched, the filter keeps 120 and the limit is 50, the total is
    // 120 and data holds 50 rows.
    jsRoot.put( "total", jsEntries.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( locale, sort );
    jsEntries = sorting.apply( jsEntries );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsEntries = paging.apply( jsEntries );

    jsRoot.put( "data", jsEntries );

    return createJsonResolution( jsRoot );
  }

  /**
   * <p>This event handler retrieves Quartz Scheduler audit trail entries
   * associated with the specified Connection.</p>
   *
   * @return the action resolution.
   */
  @RequiresAnyPermissions ( Permission.AUDIT_TRAIL_VIEW )
  @HandlesEvent( "listForScheduler" )
  public Resolution onListForScheduler()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // invalid Connection
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // read the local time zone
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    fetchPeriod.overrideTimeZone( timeZone );

    List<AuditTrailEntry> entries;
    try
    {
      // This variant returns generic AuditTrailEntry objects for the whole connection and takes no
      // fetchRelated flag.
      entries = auditTrailService.getEntriesForSchedulerConnection( connection, fetchPeriod, maxFetchSize, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // check if the exception was caused by the filterQuery parse error
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // invalid filter query
        return createJsonApplicationErrorResolution( "filterQueryParseError",
            new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      // rethrow the exception
      throw e;
    }

    // create the ExtJS JSON response
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsEntries = new ArrayList<JsonDataMap>( entries.size() );
    Locale locale = getLocale();

    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( AuditTrailEntry entry : entries )
    {
      JsonDataMap jsEntry = jsonConverterService.convertAuditTrailEntry( entry, timestampFormat );
      jsEntries.add( jsEntry );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsEntries = filtering.apply( jsEntries );

    jsRoot.put( "total", jsEntries.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( locale, sort );
    jsEntries = sorting.apply( jsEntries );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsEntries = paging.apply( jsEntries );

    jsRoot.put( "data", jsEntries );

    return createJsonResolution( jsRoot );
  }

  /**
   * <p>This event handler retrieves Quartz Scheduler audit trail entries
   * for the specified target object.</p>
   *
   * @return the action resolution.
   */
  @RequiresAnyPermissions ( Permission.AUDIT_TRAIL_VIEW )
  @HandlesEvent( "listForTargetObject" )
  public Resolution onListForTargetObject()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // invalid Connection
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // read the local time zone
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    fetchPeriod.overrideTimeZone( timeZone );

    List<QuartzAuditTrailEntry> entries;
    try
    {
      // Entries are selected by category and target object ID instead of by job or trigger names.
      entries = auditTrailService.getQuartzEntriesForTargetObject( connection.getSchedulerObjectName(), category, targetObjectId,
          fetchPeriod, maxFetchSize, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // check if the exception was caused by the filterQuery parse error
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // invalid filter query
        return createJsonApplicationErrorResolution( "filterQueryParseError",
            new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      // rethrow the exception
      throw e;
    }

    // create the ExtJS JSON response
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsEntries = new ArrayList<JsonDataMap>( entries.size() );
    Locale locale = getLocale();

    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzAuditTrailEntry entry : entries )
    {
      JsonDataMap jsEntry = jsonConverterService.convertAuditTrailEntry( entry, timestampFormat );
      jsEntries.add( jsEntry );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsEntries = filtering.apply( jsEntries );

    jsRoot.put( "total", jsEntries.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( locale, sort );
    jsEntries = sorting.apply( jsEntries );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsEntries = paging.apply( jsEntries );

    jsRoot.put( "data", jsEntries );

    return createJsonResolution( jsRoot );
  }

  /**
   * <p>This event handler retrieves Quartz Scheduler audit trail entries
   * for the trigger associated with the specified Connection.</p>
   *
   * @return the action resolution.
   */
  @RequiresAnyPermissions ( Permission.AUDIT_TRAIL_VIEW )
  @HandlesEvent( "listForTrigger" )
  public Resolution onListForTrigger()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // invalid Connection
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // read the local time zone
    TimeZone timeZone = connectionConfigService.getTimeZone( "timeZone", connectionId );
    fetchPeriod.overrideTimeZone( timeZone );

    List<QuartzAuditTrailEntry> entries;
    try
    {
      entries = auditTrailService.getQuartzEntriesForTrigger( connection.getSchedulerObjectName(), triggerGroupName, triggerName,
          fetchPeriod, maxFetchSize, fetchRelated, filterQuery );
    }
    catch ( RuntimeException e )
    {
      // check if the exception was caused by the filterQuery parse error
      if ( ActionUtils.isIndexFilterQueryParseError( e ) )
      {
        // invalid filter query
        return createJsonApplicationErrorResolution( "filterQueryParseError",
            new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
      }

      // rethrow the exception
      throw e;
    }

    // create the ExtJS JSON response
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsEntries = new ArrayList<JsonDataMap>( entries.size() );
    Locale locale = getLocale();

    DateFormat timestampFormat = connectionConfigService.getDateFormat( "timestampFormat", locale, connection.getId() );

    for ( QuartzAuditTrailEntry entry : entries )
    {
      JsonDataMap jsEntry = jsonConverterService.convertAuditTrailEntry( entry, timestampFormat );
      jsEntries.add( jsEntry );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsEntries = filtering.apply( jsEntries );

    jsRoot.put( "total", jsEntries.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsEntries = sorting.apply( jsEntries );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsEntries = paging.apply( jsEntries );

    jsRoot.put( "data", jsEntries );

    return createJsonResolution( jsRoot );
  }
}
