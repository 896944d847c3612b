/*
 * Serves Ajax JSON requests that list the Quartz job groups of a stored scheduler connection, or
 * pause or resume one group by name. Stripes binds the request parameters into the fields below.
 * Each handler first resolves connectionId to a SchedulerConnection and answers with a
 * "connectionNotFound" application error if that lookup returns null. The list handler converts
 * every group to a JSON map, then filters, counts, sorts and pages that list in memory. Pause and
 * resume delegate to the scheduler service and reply with only a success flag. Callers must be
 * authenticated and pass the license check, and pause and resume each also demand their own
 * permission.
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
import com.selnotec.domain.model.scheduler.quartz.QuartzJobGroup;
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

@RequiresAuthentication
@CheckLicense
@UrlBinding("/scheduler/quartz/QuartzJobGroup.action")
public class QuartzJobGroupAction extends SelnoTecExtJsAjaxActionBase
{
  private static final Logger log = LoggerFactory.getLogger( QuartzJobGroupAction.class );

  @SpringBean(value = "jsonConverterService")
  private IJsonConverterService jsonConverterService;

  @SpringBean(value = "connectionManagementService")
  private IConnectionManagementService connectionManagementService;

  @SpringBean(value = "quartzSchedulerService")
  private IQuartzSchedulerService quartzSchedulerService;

  /**
   * Required for every event this class handles, so Stripes rejects the request before a handler
   * runs if it is absent. The not-found branches call connectionId.toString() and depend on this
   * rule.
   */
  @Validate(required = true, on = { "list", "resume", "pause" })
  private Long connectionId;

  /**
   * Needed only by pause and resume. Stripes trims values by default, and trim = false passes the
   * group name through exactly as sent, surrounding spaces included.
   */
  @Validate(required = true, trim = false, on = { "resume", "pause" })
  private String jobGroupName;

  /**
   * Optional ExtJS grid filter, parsed by the converter and applied to the JSON rows after
   * conversion, not to the scheduler query.
   */
  @Validate(converter = ExtJsDataFilterTypeConverter.class)
  private DataFilter filter;

  @Validate(converter = ExtJsDataSorterTypeConverter.class)
  private DataSorter sort;

  /**
   * startAt and limit are the optional paging window, passed as they are to DataPaging.
   */
  @Validate
  private Integer startAt;

  @Validate
  private Integer limit;

  public QuartzJobGroupAction()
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

  public String getJobGroupName()
  {
    return jobGroupName;
  }

  public void setJobGroupName( String jobGroupName )
  {
    this.jobGroupName = jobGroupName;
  }

  public Integer getLimit()
  {
    return limit;
  }

  public void setLimit( Integer limit )
  {
    this.limit = limit;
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

  /**
   * Builds {success, total, data} for an ExtJS store: fetch all groups, convert each, filter,
   * record the count, sort, then cut out the requested page.
   */
  @HandlesEvent(value = "list")
  public Resolution onList()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId.toString() } );
    }

    List<QuartzJobGroup> jobGroups = quartzSchedulerService.getJobGroups( connection );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    List<JsonDataMap> jsJobGroups = new ArrayList<JsonDataMap>( jobGroups.size() );

    for ( QuartzJobGroup jobGroup : jobGroups )
    {
      JsonDataMap jsJobGroup = jsonConverterService.convertQuartzJobGroup( jobGroup );
      jsJobGroups.add( jsJobGroup );
    }

    // apply filtering
    DataFiltering filtering = new DataFiltering( filter );
    jsJobGroups = filtering.apply( jsJobGroups );

    // Taken after filtering but before paging, so the grid can compute its page count. Example: 12
    // groups, filter keeps 5, startAt 0, limit 2 gives total 5 and 2 rows in data.
    jsRoot.put( "total", jsJobGroups.size() );

    // apply sorting
    DataSorting sorting = new DataSorting( getLocale(), sort );
    // Sorting must precede paging so that consecutive pages are slices of one consistent ordering.
    jsJobGroups = sorting.apply( jsJobGroups );

    // apply paging
    DataPaging paging = new DataPaging( startAt, limit );
    jsJobGroups = paging.apply( jsJobGroups );

    jsRoot.put( "data", jsJobGroups );

    return createJsonResolution( jsRoot );
  }

  /**
   * Besides authentication, only callers holding QUARTZ_JOB_GROUP_PAUSE may invoke this event.
   */
  @RequiresAnyPermissions(Permission.QUARTZ_JOB_GROUP_PAUSE)
  @HandlesEvent(value = "pause")
  public Resolution onPause()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId.toString() } );
    }

    // The group name arrives untrimmed, as bound by the field's validation rule.
    quartzSchedulerService.pauseJobGroup( connection, jobGroupName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }

  /**
   * Mirrors onPause but requires QUARTZ_JOB_GROUP_RESUME and resumes the group instead.
   */
  @RequiresAnyPermissions(Permission.QUARTZ_JOB_GROUP_RESUME)
  @HandlesEvent(value = "resume")
  public Resolution onResume()
  {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection( connectionManagementService, connectionId );
    if ( connection == null )
    {
      return createJsonApplicationErrorResolution( "connectionNotFound", new Object[]{ connectionId.toString() } );
    }

    quartzSchedulerService.resumeJobGroup( connection, jobGroupName );

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put( "success", Boolean.TRUE );

    return createJsonResolution( jsRoot );
  }
}
