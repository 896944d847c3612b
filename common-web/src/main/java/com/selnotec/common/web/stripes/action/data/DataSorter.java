package com.selnotec.common.web.stripes.action.data;

import java.util.List;

/**
 * Sort order of list rows as sent by an ExtJS store (the {@code sort} request parameter): rows
 * are ordered by the first item, ties by the next one, and so on.
 */
public class DataSorter
{
    private final List<Item> items;

    /**
     * @param items sort items, most significant first.
     */
    public DataSorter( List<Item> items )
    {
        this.items = items;
    }

    /**
     * @return the sort items, most significant first.
     */
    public List<Item> getItems()
    {
        return items;
    }

    /**
     * One sort item: a row property and the direction.
     */
    public static class Item
    {
        private final String property;

        private final boolean ascending;

        /**
         * @param property  row property to sort by.
         * @param ascending {@code true} for ascending, {@code false} for descending order.
         */
        public Item( String property, boolean ascending )
        {
            this.property = property;
            this.ascending = ascending;
        }

        /**
         * @return the row property to sort by.
         */
        public String getProperty()
        {
            return property;
        }

        /**
         * @return {@code true} for ascending, {@code false} for descending order.
         */
        public boolean isAscending()
        {
            return ascending;
        }
    }
}
