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
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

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
 * <p>This action reads Quartz Scheduler triggers groups.</p>
 *
 */
@RequiresAuthentication
@CheckLicense
@UrlBinding( "/scheduler/quartz/QuartzTriggerGroup.action" )
public class QuartzTriggerGroupAction
    extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( QuartzTriggerGroupAction.class );

  @SpringBean( "connectionManagementService" )
  private IConnectionManagementService connectionManagementService;

  @SpringBean ( "quartzSchedulerService" )
  private IQuartzSchedulerService quartzSchedulerService;

  @SpringBean ( "jsonConverterService" )
  private IJsonConverterService jsonConverterService;

  /**
   * The connection ID is required on every event this action handles, so connectionId.toString()
   * in the connectionNotFound branch always has a value.
   */
  @Validate ( required = true, on = { "list", "listForJob", "resume", "pause" } )
  private Long connectionId;

  /**
   * Paging and sorting parameters are optional on every event. They are handed to DataPaging and
   * DataSorting as bound, null included.
   */
  @Validate
  private Integer startAt;

  @Validate
  private Integer limit;

  @Validate ( converter = ExtJsDataSorterTypeConverter.class )
  private DataSorter sort;

  @Validate ( converter = ExtJsDataFilterTypeConverter.class )
  private DataFilter filter;

  /**
   * Names are bound with trim = false so that group and job names with leading or trailing spaces
   * reach the scheduler service exactly as sent.
   */
  @Validate ( required = true, trim = false, on = { "listForJob" } )
  private String jobGroupName;

  @Validate ( required = true, trim = false, on = { "listForJob" } )
  private String jobName;

  /**
   * This name is needed only by pause and resume. The list events do not read it.
   */
  @Validate ( required = true, trim = false, on = { "resume", "pause" } )
  private String triggerGroupName;

  //----------------------------------------------------------------------------------------------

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
   * @return the job group name.
   */
  public String getJobGroupName()
  {
    return jobGroupName;
  }

  /**
   * @param jobGroupName the job group name.
   */
  public void setJobGroupName( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  /**
   * @return the job name.
   */
  public String getJobName()
  {
    return jobName;
  }

  /**
   * @param jobName the job name.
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
   * @return the record offset that is the first one to be returned in the page.
   */
  public Integer getStartAt()
  {
    return startAt;
  }

  /**
   * @param startAt the record offset that is the first one to be returned in the page.
   */
  public void setStartAt( Integer startAt )
  {
    this.startAt = startAt;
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

  //----------------------------------------------------------------------------------------------

  /**
   * <p>This event handler retrieves a list of trigger groups.</p>
   *
   * @return the action resolution.
   */
  @HandlesEvent ( "list" )
  public Resolution onList()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    // An unknown connection ID is reported as a JSON application error with the key
    // connectionNotFound rather than thrown.
    if ( connection == null )
    {
      // invalid Connection
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    List<QuartzTriggerGroup> triggerGroups = quartzSchedulerService.getTriggerGroups( connection );

    // create the ExtJS JSON response
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // create the JSON representation of the trigger groups
    List<JsonDataMap> jsTriggerGroups = new ArrayList<JsonDataMap>( triggerGroups.size() );
    // Each trigger group is converted to a JSON map first because the filter, sorter and pager all
    // work on the JSON rows, not on the domain objects.
    for ( QuartzTriggerGroup triggerGroup : triggerGroups )
    {
      JsonDataMap jsTriggerGroup = jsonConverterService.convertQuartzTriggerGroup( triggerGroup );
      jsTriggerGroups.add( jsTriggerGroup );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsTriggerGroups = filtering.apply( jsTriggerGroups );

    // The total is taken after filtering but before paging, so the ExtJS pager sees the size of
    // the whole filtered list. For example, if there are 40 groups, the filter keeps 25 and the
    // limit is 10, the total is 25 and data holds 10 rows. Reading the size after paging would
    // report 10.
    jsRoot.put( "total", jsTriggerGroups.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting runs on the filtered rows and before paging, so each page is a slice of one
    // consistent order. Paging first would sort only the rows of the current page.
    jsTriggerGroups = sorting.apply( jsTriggerGroups );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsTriggerGroups = paging.apply( jsTriggerGroups );

    jsRoot.put( "data", jsTriggerGroups );

    return createJsonResolution( jsRoot );
  }

  /**
   * <p>This event handler retrieves a list of trigger groups of the specified Job.</p>
   *
   * @return the action resolution.
   */
  @HandlesEvent ( "listForJob" )
  public Resolution onListForJob()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // invalid Connection
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // Only the groups returned for the given job are listed. jobGroupName and jobName are required
    // for this event.
    List<QuartzTriggerGroup> triggerGroups = quartzSchedulerService.getTriggerGroupsOfJob( connection, jobGroupName, jobName );

    // create the ExtJS JSON response
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    // create the JSON representation of the trigger groups
    List<JsonDataMap> jsTriggerGroups = new ArrayList<JsonDataMap>();
    for ( QuartzTriggerGroup triggerGroup : triggerGroups )
    {
      JsonDataMap jsTriggerGroup = jsonConverterService.convertQuartzTriggerGroup( triggerGroup );
      jsTriggerGroups.add( jsTriggerGroup );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsTriggerGroups = filtering.apply( jsTriggerGroups );

    jsRoot.put( "total", jsTriggerGroups.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( getLocale(), sort );
    jsTriggerGroups = sorting.apply( jsTriggerGroups );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsTriggerGroups = paging.apply( jsTriggerGroups );

    jsRoot.put( "data", jsTriggerGroups );

    return createJsonResolution( jsRoot );
  }

  /**
   * <p>This event handler {@link org.quartz.Scheduler#pauseTriggerGroup pauses}
   * the specified trigger group.</p>
   *
   * @return the action resolution.
   */
  @RequiresAnyPermissions ( Permission.QUARTZ_TRIGGER_GROUP_PAUSE )
  @HandlesEvent ( "pause" )
  public Resolution onPause()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // invalid Connection
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // The QUARTZ_TRIGGER_GROUP_PAUSE permission is enforced by the annotation before this handler
    // runs. On success the response carries only the success flag. A failure from the service is
    // not caught here and propagates to the caller.
    quartzSchedulerService.pauseTriggerGroup( connection, triggerGroupName );

    // create the ExtJS JSON response
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * <p>This event handler {@link org.quartz.Scheduler#resumeTriggerGroup resumes}
   * the specified trigger group.</p>
   *
   * @return the action resolution.
   */
  @RequiresAnyPermissions ( Permission.QUARTZ_TRIGGER_GROUP_RESUME )
  @HandlesEvent ( "resume" )
  public Resolution onResume()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      // invalid Connection
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId.toString() } );
    }

    // The QUARTZ_TRIGGER_GROUP_RESUME permission is enforced by the annotation. As with pause,
    // only the success flag is returned and service failures propagate.
    quartzSchedulerService.resumeTriggerGroup( connection, triggerGroupName );

    // create the ExtJS JSON response
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }
}
