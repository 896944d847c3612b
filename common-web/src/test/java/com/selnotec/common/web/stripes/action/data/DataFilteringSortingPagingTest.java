/*
 * Checks how filtering, sorting and paging narrow the same list of JSON rows. Each check builds
 * four fresh rows, one with a null name, runs one step on them and compares a single column of the
 * result. The paging checks reuse the rows sorted by name, so their expectations follow that
 * order.
 */
package com.selnotec.common.web.stripes.action.data;

import static org.junit.Assert.assertEquals;

import com.selnotec.common.json.JsonDataMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * Filtering, sorting and paging of list rows, as every list job applies them.
 */
public class DataFilteringSortingPagingTest
{
    /**
     * Builds four rows, each holding a name and a size; the null name shows how each step treats a
     * missing value.
     */
    private static List<JsonDataMap> rows()
    {
        List<JsonDataMap> rows = new ArrayList<JsonDataMap>();
        String[] names = { "bob", "Alice", "carol", null };
        int[] sizes = { 10, 2, 30, 5 };
        for ( int i = 0; i < names.length; i++ )
        {
            JsonDataMap row = new JsonDataMap();
            row.put( "name", names[i] );
            row.put( "size", sizes[i] );
            rows.add( row );
        }
        return rows;
    }

    /**
     * Extracts one property from each row in list order, so a test can compare a whole result with
     * a single list.
     */
    private static List<Object> column( List<JsonDataMap> rows, String property )
    {
        List<Object> values = new ArrayList<Object>();
        for ( JsonDataMap row : rows )
        {
            values.add( row.get( property ) );
        }
        return values;
    }

    @Test
    public void filtersByTextAndOperators()
    {
        // An item with no operator and the text "AL" keeps only "Alice", so matching here ignores
        // case, and the null name is dropped.
        DataFilter contains = new DataFilter( Collections.singletonList( new DataFilter.Item( "name", null, "AL" ) ) );
        assertEquals( Arrays.asList( "Alice" ), column( new DataFiltering( contains ).apply( rows() ), "name" ) );

        // The "gt" operator with the text "9" keeps 10 and 30, which shows the value is compared
        // as a number, since as text "10" would sort before "9".
        DataFilter greater = new DataFilter( Collections.singletonList( new DataFilter.Item( "size", "gt", "9" ) ) );
        assertEquals( Arrays.asList( 10, 30 ), column( new DataFiltering( greater ).apply( rows() ), "size" ) );

        // A null filter leaves all four rows.
        assertEquals( 4, new DataFiltering( null ).apply( rows() ).size() );
    }

    @Test
    public void sortsNullsFirstThenPages()
    {
        // An ascending sort by name puts the null name first.
        DataSorter byName = new DataSorter( Collections.singletonList( new DataSorter.Item( "name", true ) ) );
        List<JsonDataMap> sorted = new DataSorting( Locale.ENGLISH, byName ).apply( rows() );
        assertEquals( Arrays.asList( null, "Alice", "bob", "carol" ), column( sorted, "name" ) );

        DataSorter bySizeDesc = new DataSorter( Collections.singletonList( new DataSorter.Item( "size", false ) ) );
        assertEquals( Arrays.asList( 30, 10, 5, 2 ), column( new DataSorting( Locale.ENGLISH, bySizeDesc ).apply( rows() ), "size" ) );

        // With the sorted list null, Alice, bob, carol, the arguments 2 and 2 return bob and
        // carol: skip two rows, then take two.
        assertEquals( Arrays.asList( "bob", "carol" ), column( new DataPaging( 2, 2 ).apply( sorted ), "name" ) );
        // Skipping three rows leaves only carol, and the count of 10 is cut off at the end of the
        // list.
        assertEquals( Arrays.asList( "carol" ), column( new DataPaging( 3, 10 ).apply( sorted ), "name" ) );
        // With null for both arguments, paging returns the list unchanged.
        assertEquals( 4, new DataPaging( null, null ).apply( sorted ).size() );
    }
}
