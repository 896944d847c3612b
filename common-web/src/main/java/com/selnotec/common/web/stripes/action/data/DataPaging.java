package com.selnotec.common.web.stripes.action.data;

import com.selnotec.common.json.JsonDataMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts one page out of list rows: at most {@code limit} rows from index {@code startAt}.
 */
public class DataPaging
{
    private final Integer startAt;

    private final Integer limit;

    /**
     * @param startAt zero-based index of the page's first row; {@code null} means 0.
     * @param limit   maximum number of rows; {@code null} means all the rest.
     */
    public DataPaging( Integer startAt, Integer limit )
    {
        this.startAt = startAt;
        this.limit = limit;
    }

    /**
     * Returns the page's rows.
     *
     * @param rows all rows.
     * @return the page (the given list when neither start nor limit is set).
     */
    public List<JsonDataMap> apply( List<JsonDataMap> rows )
    {
        if ( startAt == null && limit == null )
        {
            return rows;
        }

        int from = startAt == null ? 0 : Math.min( startAt, rows.size() );
        int to = limit == null ? rows.size() : (int) Math.min( (long) from + limit, rows.size() );
        return new ArrayList<JsonDataMap>( rows.subList( from, to ) );
    }
}
