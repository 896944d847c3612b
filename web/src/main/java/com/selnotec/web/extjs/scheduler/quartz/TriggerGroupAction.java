/*
 * Serves ExtJS Ajax requests that list, pause and resume Quartz trigger groups on a scheduler
 * connection selected by id. Stripes binds and validates request parameters into the fields before
 * an event handler runs, and Spring beans are injected into the service fields. Every handler
 * first resolves the connection through CommonActionUtils and answers with a "connectionNotFound"
 * error when none is found. The two list handlers convert each trigger group to a JsonDataMap,
 * then filter, count, sort and page that list, so the client receives one page plus the filtered
 * total.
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
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.scheduler.quartz.IQuartzSchedulerService;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzTriggerGroup;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.scheduler.CommonActionUtils;
import com.selnotec.web.stripes.interceptor.CheckLicense;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stripes action bean that manages Quartz trigger groups for a particular Quartz
 * scheduler instance.
 */
@CheckLicense
@UrlBinding( "/scheduler/quartz/TriggerGroup.action" )
public class TriggerGroupAction
    extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( TriggerGroupAction.class );

  /**
   * Required for all four events, so Stripes rejects a request without it before any handler can
   * look up a connection.
   */
  @Validate( required = true, on = { "list", "listForJob", "resume", "pause" } )
  private Long connectionId;

  /**
   * Required only for pause and resume; trim is off, so a name with surrounding whitespace reaches
   * the scheduler exactly as sent.
   */
  @Validate( required = true, trim = false, on = {"resume", "pause"} )
  private String triggerGroupName;

  /**
   * Together with jobName, this identifies the job for listForJob and is likewise passed
   * untrimmed.
   */
  @Validate( required = true, trim = false, on = "listForJob" )
  private String jobGroupName;

  @Validate( required = true, trim = false, on = "listForJob" )
  private String jobName;

  /**
   * Optional paging offset; it is handed to DataPaging as bound, so it is null when the request
   * omits it.
   */
  @Validate
  private Integer startAt;

  @Validate
  private Integer limit;

  /**
   * Built from the ExtJS filter parameter by the named converter; it stays null when no filter is
   * sent and is applied before the total is counted.
   */
  @Validate( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * Built from the ExtJS sort parameter by its converter and applied after filtering, together
   * with the request locale.
   */
  @Validate( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  /**
   * Injected by name through the Stripes Spring integration; used only to resolve connectionId
   * into a SchedulerConnection.
   */
  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @SpringBean( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  @SpringBean( "quartzSchedulerService" )
  private IQuartzSchedulerService quartzSchedulerService;


  public Long getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId( Long connectionId )
  {
    this.connectionId = connectionId;
  }

  public String getTriggerGroupName()
  {
    return triggerGroupName;
  }

  public void setTriggerGroupName( String triggerGroupName )
  {
    this.triggerGroupName = triggerGroupName;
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
   * Returns a list of Quartz trigger groups.
   *
   * @return JSON list of Quartz trigger groups.
   */
  @HandlesEvent( "list" )
  public Resolution onList()
  {
    // Resolves the id to a connection; a null result ends the request with an application error
    // that carries the requested id.
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    List<QuartzTriggerGroup> triggerGroups = quartzSchedulerService.getTriggerGroups( connection );
    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    // Presized to the group count, since each group yields exactly one JSON map before filtering.
    List<JsonDataMap> jsTriggerGroups = new ArrayList<JsonDataMap>( triggerGroups.size() );
    for ( QuartzTriggerGroup triggerGroup : triggerGroups )
    {
      JsonDataMap jsTriggerGroup = jsonConverterService.convertQuartzTriggerGroup( triggerGroup );
      jsTriggerGroups.add( jsTriggerGroup );
    }

    // apply filters
    DataFiltering filtering = new DataFiltering( filter );
    // Filtering returns a new list reference, which replaces the local one so later steps see only
    // the matching groups.
    jsTriggerGroups = filtering.apply( jsTriggerGroups );

    // The total is taken after filtering but before paging: with 30 groups of which the filter
    // keeps 12, total is 12 no matter which page is returned, which lets the grid size its pager.
    jsRoot.put( "total", jsTriggerGroups.size() );

    // apply sorters
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting runs before paging so that each page is a slice of the fully ordered list rather
    // than a sorted fragment.
    jsTriggerGroups = sorting.apply( jsTriggerGroups );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    // Paging comes last and determines which entries of the filtered, sorted list are returned
    // under "data".
    jsTriggerGroups = paging.apply( jsTriggerGroups );

    jsRoot.put( "data", jsTriggerGroups );

    return createJsonResolution( jsRoot );
  }

  /**
   * Returns a list of Quartz trigger groups to which a particular Quartz job belongs.
   *
   * @return JSON list of Quartz trigger groups of a specified Quartz job.
   */
  @HandlesEvent( "listForJob" )
  public Resolution onListForJob()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    // Only the trigger groups linked to the job named by jobGroupName and jobName are fetched;
    // filtering, counting, sorting and paging then follow the same order as in onList.
    List<QuartzTriggerGroup> triggerGroups = quartzSchedulerService.getTriggerGroupsOfJob( connection, jobGroupName, jobName );
    JsonDataMap jsRoot = new JsonDataMap();

    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsTriggerGroups = new ArrayList<JsonDataMap>();
    for ( QuartzTriggerGroup triggerGroup : triggerGroups )
    {
      JsonDataMap jsTriggerGroup = jsonConverterService.convertQuartzTriggerGroup( triggerGroup );
      jsTriggerGroups.add( jsTriggerGroup );
    }

    // apply filters
    DataFiltering filtering = new DataFiltering( filter );
    jsTriggerGroups = filtering.apply( jsTriggerGroups );

    // As in onList, this counts the filtered groups before sorting and paging.
    jsRoot.put( "total", jsTriggerGroups.size() );

    // apply sorters
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsTriggerGroups = sorting.apply( jsTriggerGroups );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsTriggerGroups = paging.apply( jsTriggerGroups );

    jsRoot.put( "data", jsTriggerGroups );

    return createJsonResolution( jsRoot );
  }

  /**
   * Resumes a particular Quartz trigger group.
   *
   * @return JSON object with a success indicator.
   */
  @HandlesEvent("resume")
  public Resolution onResume()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    // Acts on the whole named group; no exception is caught here, so "success" is written only
    // after the service call returns.
    quartzSchedulerService.resumeTriggerGroup( connection, triggerGroupName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Pauses a particular Quartz trigger group.
   *
   * @return JSON object with a success indicator.
   */
  @HandlesEvent("pause")
  public Resolution onPause()
  {
    SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", connectionId );
    }

    // Pauses the whole named group; any exception from the service propagates and the success
    // response below is never built.
    quartzSchedulerService.pauseTriggerGroup( connection, triggerGroupName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }
}
