/*
 * Exposes three Ajax events on the job groups of one Quartz scheduler connection: list, resume and
 * pause. Each handler first resolves the connection from connectionId and answers with an
 * application error when none is found. The list handler converts the groups to JSON maps and runs
 * them through filtering, sorting and paging built from request parameters. The resume and pause
 * handlers pass one group name to the Quartz service and then report success.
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
 * The Quartz job group action class.
 */
@CheckLicense
@UrlBinding( "/scheduler/quartz/JobGroup.action" )
public class JobGroupAction
    extends SelnoTecExtJsAjaxActionBase
{
    private static final Logger log = LoggerFactory.getLogger( JobGroupAction.class );

    /**
     * Required for all three events, so Stripes stops a request without it before any handler
     * runs.
     */
    @Validate( required = true, on = { "list", "resume", "pause" } )
    private Long connectionId;

    /**
     * Needed only by resume and pause. Setting trim = false keeps leading and trailing spaces, so
     * a group name containing them reaches the scheduler unchanged.
     */
    @Validate( required = true, trim = false, on = { "resume", "pause" } )
    private String jobGroupName;

    /**
     * startAt and limit are optional and are passed straight to DataPaging in onList.
     */
    @Validate
    private Integer startAt;

    @Validate
    private Integer limit;

    /**
     * filter and sort arrive in the Ext JS request format and are turned into a DataFilter and a
     * DataSorter by the named converters.
     */
    @Validate( converter = ExtJsDataFilterTypeConverter.class )
    private DataFilter filter;

    @Validate( converter = ExtJsDataSorterTypeConverter.class )
    private DataSorter sort;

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

    public String getJobGroupName()
    {
        return jobGroupName;
    }

    public void setJobGroupName( String jobGroupName )
    {
        this.jobGroupName = jobGroupName;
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

    @HandlesEvent( "list" )
    public Resolution onList()
    {
        SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

        if ( connection == null )
        {
            return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
        }

        // Fetch job groups.
        List<QuartzJobGroup> jobGroups = quartzSchedulerService.getJobGroups( connection );

        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        List<JsonDataMap> jsJobGroups = new ArrayList<JsonDataMap>( jobGroups.size() );
        for ( QuartzJobGroup jobGroup : jobGroups )
        {
            // Each group is converted to a JSON map before filtering and sorting, so those steps
            // work on the converted fields rather than on QuartzJobGroup objects.
            JsonDataMap jsJobGroup = jsonConverterService.convertQuartzJobGroup( jobGroup );
            jsJobGroups.add( jsJobGroup );
        }

        DataFiltering filtering = new DataFiltering( filter );
        jsJobGroups = filtering.apply( jsJobGroups );
        // total is taken after filtering but before paging, so the client learns how many groups
        // match rather than how many are on this page. With 30 groups of which 12 pass the filter,
        // total is 12 whichever page is returned.
        jsRoot.put( "total", jsJobGroups.size() );

        // Sorting uses the request locale and runs before paging, so each page is a slice of the
        // sorted list rather than a sorted slice.
        DataSorting sorting = new DataSorting( getLocale(), sort );
        jsJobGroups = sorting.apply( jsJobGroups );

        DataPaging paging = new DataPaging( startAt, limit );
        jsJobGroups = paging.apply( jsJobGroups );

        jsRoot.put( "data", jsJobGroups );

        return createJsonResolution( jsRoot );
    }

    @HandlesEvent( "resume" )
    public Resolution onResume()
    {
        SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

        if ( connection == null )
        {
            return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
        }

        // Resume job group.
        quartzSchedulerService.resumeJobGroup( connection, jobGroupName );

        // Success is reported once the service call returns without throwing, and the response
        // carries no data.
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        return createJsonResolution( jsRoot );
    }

    @HandlesEvent( "pause" )
    public Resolution onPause()
    {
        SchedulerConnection connection = CommonActionUtils.getSchedulerConnection( connectionManagementService, connectionId );

        if ( connection == null )
        {
            return createJsonApplicationErrorResolution( "connectionNotFound", new Object[] { connectionId } );
        }

        // Pause job group.
        quartzSchedulerService.pauseJobGroup( connection, jobGroupName );

        // As with resume, success only means the pause call returned, and the response carries no
        // data.
        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        return createJsonResolution( jsRoot );
    }
}
