/*
 * Serves audit trail entries as JSON to an Ext JS client, either for all users (event "list") or
 * for one user (event "listForUser"). Stripes binds and validates the request parameters into the
 * fields before a handler runs. Each handler sets the configured time zone on the fetch period and
 * has the audit service fetch entries, bounded by maxFetchSize and narrowed by filterQuery. It
 * then converts each entry to a JSON map and filters, counts, sorts and pages those maps in
 * memory. A filter query parse error comes back as an application error response instead of an
 * exception.
 */
package com.selnotec.web.extjs.audit;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.data.DataFilter;
import com.selnotec.common.web.stripes.action.data.DataFiltering;
import com.selnotec.common.web.stripes.action.data.DataPaging;
import com.selnotec.common.web.stripes.action.data.DataSorter;
import com.selnotec.common.web.stripes.action.data.DataSorting;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataFilterTypeConverter;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataSorterTypeConverter;
import com.selnotec.core.audit.IAuditTrailService;
import com.selnotec.core.config.IApplicationConfigService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.domain.model.audit.AuditTrailEntry;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.domain.type.TimePeriod;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.common.JsonTimePeriodTypeConverter;
import com.selnotec.web.extjs.ActionUtils;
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

@RequiresAuthentication
@CheckLicense
@UrlBinding("/audit/AuditTrail.action")
public class AuditTrailAction
    extends SelnoTecExtJsAjaxActionBase
{
    private static final Logger log = LoggerFactory.getLogger( AuditTrailAction.class );

    @SpringBean( "applicationConfigService" )
    private IApplicationConfigService applicationConfigService;

    @SpringBean( "auditTrailService" )
    private IAuditTrailService auditTrailService;

    /**
     * Required on both events and parsed from JSON by the converter; the handlers call methods on
     * it without a null check and rely on this validation.
     */
    @Validate( required = true, on = { "list", "listForUser" } , converter = JsonTimePeriodTypeConverter.class )
    private TimePeriod fetchPeriod;

    /**
     * The filter, sort, startAt and limit act on the converted JSON rows after the fetch, while
     * filterQuery and maxFetchSize are handed to the audit service.
     */
    @Validate( converter = ExtJsDataFilterTypeConverter.class )
    private DataFilter filter;

    /**
     * Passed to the service as an index query; if it has a syntax error, the failure shows up as a
     * RuntimeException that the handlers turn into a "filterQueryParseError" response.
     */
    private String filterQuery;

    @SpringBean( "jsonConverterService" )
    private IJsonConverterService jsonConverterService;

    @Validate
    private Integer limit;

    @Validate
    private Integer maxFetchSize;

    @Validate( converter = ExtJsDataSorterTypeConverter.class )
    private DataSorter sort;

    @Validate
    private Integer startAt;

    /**
     * Required only for "listForUser"; "list" ignores it.
     */
    @Validate( required = true, on = "listForUser" )
    private Long userId;

    public AuditTrailAction()
    {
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

    public Long getUserId()
    {
        return userId;
    }

    public void setUserId( Long userId )
    {
        this.userId = userId;
    }

    /**
     * Returns a JSON root with "success", "total" (the row count after filtering) and "data" (the
     * filtered, sorted, paged rows) for entries of all users.
     */
    @RequiresAnyPermissions( Permission.AUDIT_TRAIL_VIEW )
    @HandlesEvent( "list" )
    public Resolution onList()
    {
        // get the system time zone
        TimeZone timeZone = applicationConfigService.getTimeZone( "timeZone" );

        // The zone is set before the fetch so the period the service receives carries the
        // configured system zone, not whatever zone the request supplied.
        fetchPeriod.overrideTimeZone( timeZone );

        List<AuditTrailEntry> entries;

        try
        {
            // If the query cannot be parsed, the parser message is HTML-escaped before it goes
            // into the error arguments, because it can echo characters such as < or & from the
            // user's query.
            entries = auditTrailService.getAllEntries( fetchPeriod, maxFetchSize, filterQuery );
        }
        catch ( RuntimeException e )
        {
            // check if the exception occurred due to filter query parsing
            if ( ActionUtils.isIndexFilterQueryParseError( e ) )
            {
                // return an error indicating that the filter query could not be parsed
                return createJsonApplicationErrorResolution( "filterQueryParseError",
                                                             new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
            }
            else
            {
                // Failures that are not query parse errors propagate unchanged to the framework.
                throw e;
            }
        }

        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        List<JsonDataMap> jsEntries = new ArrayList<>( entries.size() );

        Locale locale = getLocale();
        // The timestamp format is looked up once per request and reused for every entry's
        // conversion.
        DateFormat timestampFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );

        for ( AuditTrailEntry entry : entries )
        {
            JsonDataMap jsEntry = jsonConverterService.convertAuditTrailEntry( entry, timestampFormat );
            jsEntries.add( jsEntry );
        }

        // apply data filtering
        DataFiltering filtering = new DataFiltering( filter );
        // Filtering comes before the count so that "total" reflects only the matching rows.
        jsEntries = filtering.apply( jsEntries );

        // The total is taken before paging so the client knows the full match count, e.g. 250
        // matching rows with limit 50 give total 250 and 50 rows in "data".
        jsRoot.put( "total", jsEntries.size() );

        // apply data sorting
        DataSorting sorting = new DataSorting( getLocale(), sort );
        // Sorting precedes paging so each page is a slice of the fully sorted list rather than a
        // sorted slice.
        jsEntries = sorting.apply( jsEntries );

        // apply data paging
        DataPaging paging = new DataPaging( startAt, limit );
        // Cuts the sorted rows to the window given by startAt and limit.
        jsEntries = paging.apply( jsEntries );

        jsRoot.put( "data", jsEntries );

        return createJsonResolution( jsRoot );
    }

    /**
     * Same pipeline as onList, but the service fetches only the entries of the user given by
     * userId.
     */
    @RequiresAnyPermissions( Permission.AUDIT_TRAIL_VIEW )
    @HandlesEvent( "listForUser" )
    public Resolution onListForUser()
    {
        // get the system time zone
        TimeZone timeZone = applicationConfigService.getTimeZone( "timeZone" );

        fetchPeriod.overrideTimeZone( timeZone );

        List<AuditTrailEntry> entries;

        try
        {
            // Unlike the "list" fetch, this call also passes userId, which validation guarantees
            // is present for this event.
            entries = auditTrailService.getEntriesForUser( userId, fetchPeriod, maxFetchSize, filterQuery );
        }
        catch ( RuntimeException e )
        {
            // check if the exception occurred due to filter query parsing
            if ( ActionUtils.isIndexFilterQueryParseError( e ) )
            {
                // return an error indicating that the filter query could not be parsed
                return createJsonApplicationErrorResolution( "filterQueryParseError",
                                                             new Object[] { StringEscapeUtils.escapeHtml4( ActionUtils.getIndexFilterQueryParseErrorMessage( e ) ) } );
            }
            else
            {
                throw e;
            }
        }

        JsonDataMap jsRoot = new JsonDataMap();
        jsRoot.put( "success", Boolean.TRUE );

        List<JsonDataMap> jsEntries = new ArrayList<>( entries.size() );

        Locale locale = getLocale();
        DateFormat timestampFormat = applicationConfigService.getDateFormat( "timestampFormat", locale );

        for ( AuditTrailEntry entry : entries )
        {
            JsonDataMap jsEntry = jsonConverterService.convertAuditTrailEntry( entry, timestampFormat );
            jsEntries.add( jsEntry );
        }

        // apply data filtering
        DataFiltering filtering = new DataFiltering( filter );
        jsEntries = filtering.apply( jsEntries );

        // As in onList, the count is taken after filtering and before paging.
        jsRoot.put( "total", jsEntries.size() );

        // apply data sorting
        DataSorting sorting = new DataSorting( getLocale(), sort );
        jsEntries = sorting.apply( jsEntries );

        // apply data paging
        DataPaging paging = new DataPaging( startAt, limit );
        jsEntries = paging.apply( jsEntries );

        jsRoot.put( "data", jsEntries );

        return createJsonResolution( jsRoot );
    }
}
