package com.selnotec.common.web.stripes.action.data;

import com.selnotec.common.json.JsonDataMap;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Orders list rows by a {@link DataSorter}: texts with the collator of a locale, numbers and
 * booleans by value, missing values first (in ascending order). The sort is stable.
 */
public class DataSorting
{
    private final DataSorter sorter;

    private final Collator collator;

    /**
     * @param locale locale whose collation orders texts.
     * @param sorter sort order; {@code null} keeps the rows' order.
     */
    public DataSorting( Locale locale, DataSorter sorter )
    {
        this.sorter = sorter;
        this.collator = Collator.getInstance( locale );
    }

    /**
     * Returns the rows in the sort order.
     *
     * @param rows rows to sort.
     * @return a sorted copy of the rows (the given list when there is no sort order).
     */
    public List<JsonDataMap> apply( List<JsonDataMap> rows )
    {
        if ( sorter == null )
        {
            return rows;
        }

        List<JsonDataMap> result = new ArrayList<JsonDataMap>( rows );
        Collections.sort( result, new Comparator<JsonDataMap>()
        {
            @Override
            public int compare( JsonDataMap a, JsonDataMap b )
            {
                for ( DataSorter.Item item : sorter.getItems() )
                {
                    int c = compareValues( a.get( item.getProperty() ), b.get( item.getProperty() ) );
                    if ( c != 0 )
                    {
                        return item.isAscending() ? c : -c;
                    }
                }
                return 0;
            }
        } );
        return result;
    }

    private int compareValues( Object x, Object y )
    {
        if ( x == null || y == null )
        {
            return x == null ? ( y == null ? 0 : -1 ) : 1;
        }
        if ( x instanceof Number && y instanceof Number )
        {
            return Double.compare( ( (Number) x ).doubleValue(), ( (Number) y ).doubleValue() );
        }
        if ( x instanceof Boolean && y instanceof Boolean )
        {
            return ( (Boolean) x ).compareTo( (Boolean) y );
        }
        return collator.compare( String.valueOf( x ), String.valueOf( y ) );
    }
}
