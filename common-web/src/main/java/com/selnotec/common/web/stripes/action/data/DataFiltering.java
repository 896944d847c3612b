/*
 * Keeps the rows that pass every item of one filter, which is fixed at construction. `apply` walks
 * the rows in order, the per-row `matches` checks each item against the row's value for that
 * item's property, and the static `matches` picks the branch for the operator. Equality and
 * ordering both go through `compare`, which compares as `BigDecimal` when both sides parse as
 * numbers and otherwise compares text ignoring case.
 */
package com.selnotec.common.web.stripes.action.data;

import com.selnotec.common.json.JsonDataMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the list rows that match a {@link DataFilter}. Without an operator an item matches when
 * the row property's text contains the item value, ignoring case; the comparing operators compare
 * numbers by value and anything else by text, ignoring case.
 */
public class DataFiltering
{
    private final DataFilter filter;

    /**
     * @param filter filter to apply; {@code null} keeps every row.
     */
    public DataFiltering( DataFilter filter )
    {
        this.filter = filter;
    }

    /**
     * Returns the rows that match the filter, in their order.
     *
     * @param rows rows to filter.
     * @return the matching rows (the given list when there is no filter).
     */
    public List<JsonDataMap> apply( List<JsonDataMap> rows )
    {
        // With no filter the caller gets the same list instance back, not a copy.
        if ( filter == null )
        {
            return rows;
        }

        List<JsonDataMap> result = new ArrayList<JsonDataMap>();
        for ( JsonDataMap row : rows )
        {
            if ( matches( row ) )
            {
                result.add( row );
            }
        }
        return result;
    }

    private boolean matches( JsonDataMap row )
    {
        for ( DataFilter.Item item : filter.getItems() )
        {
            // Stops at the first item that fails, so later items are not evaluated for that row.
            if ( !matches( row.get( item.getProperty() ), item.getOperator(), item.getValue() ) )
            {
                return false;
            }
        }
        return true;
    }

    private static boolean matches( Object rowValue, String operator, Object value )
    {
        // Any other operator text must match exactly; the checks are case-sensitive.
        String op = operator == null ? "like" : operator;

        if ( "like".equals( op ) )
        {
            String text = value == null ? "" : lowerText( value );
            // A null or empty item value matches every row, even one whose property is null; "Ab"
            // matches "xaBy".
            return text.isEmpty() || ( rowValue != null && lowerText( rowValue ).contains( text ) );
        }
        if ( "in".equals( op ) || "notin".equals( op ) )
        {
            boolean in = false;
            if ( value instanceof Collection )
            {
                for ( Object v : (Collection<?>) value )
                {
                    in = in || isEqual( rowValue, v );
                }
            }
            else
            {
                in = isEqual( rowValue, value );
            }
            // For "in", the row passes if its value equals any element; "notin" inverts that. A
            // non-collection value acts as a one-element list, so [1, 3] with "in" keeps a row
            // holding "3".
            return "in".equals( op ) == in;
        }
        if ( "=".equals( op ) || "==".equals( op ) || "eq".equals( op ) )
        {
            return isEqual( rowValue, value );
        }
        if ( "!=".equals( op ) || "ne".equals( op ) )
        {
            return !isEqual( rowValue, value );
        }

        // Ordering operators never pass when either side is null, and an unknown operator returns
        // false here instead of reaching the exception.
        if ( rowValue == null || value == null )
        {
            return false;
        }
        int c = compare( rowValue, value );
        if ( "<".equals( op ) || "lt".equals( op ) )
        {
            return c < 0;
        }
        if ( "<=".equals( op ) || "le".equals( op ) )
        {
            return c <= 0;
        }
        if ( ">".equals( op ) || "gt".equals( op ) )
        {
            return c > 0;
        }
        if ( ">=".equals( op ) || "ge".equals( op ) )
        {
            return c >= 0;
        }
        throw new IllegalArgumentException( "Unsupported filter operator: " + operator );
    }

    private static boolean isEqual( Object rowValue, Object value )
    {
        if ( rowValue == null || value == null )
        {
            // Null equals only null.
            return rowValue == value;
        }
        return compare( rowValue, value ) == 0;
    }

    private static int compare( Object a, Object b )
    {
        BigDecimal x = toNumber( a );
        BigDecimal y = toNumber( b );
        if ( x != null && y != null )
        {
            // `compareTo` ignores scale, so "2.0" equals 2, and "10" sorts after "9".
            return x.compareTo( y );
        }
        return String.valueOf( a ).compareToIgnoreCase( String.valueOf( b ) );
    }

    private static BigDecimal toNumber( Object o )
    {
        // A Boolean is not parsed, so true and "true" compare as equal text.
        if ( !( o instanceof Number ) && !( o instanceof String ) )
        {
            return null;
        }
        try
        {
            // Trimming lets " 5 " parse as 5.
            return new BigDecimal( o.toString().trim() );
        }
        catch ( NumberFormatException e )
        {
            return null;
        }
    }

    private static String lowerText( Object o )
    {
        // `Locale.ROOT` keeps lowercasing independent of the server's default locale.
        return String.valueOf( o ).toLowerCase( Locale.ROOT );
    }
}
