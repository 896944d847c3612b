package com.selnotec.common.web.stripes.action.data;

import java.util.List;

/**
 * Filter of list rows as sent by an ExtJS store (the {@code filter} request parameter): a row
 * passes when it matches every item.
 */
public class DataFilter
{
    private final List<Item> items;

    /**
     * @param items filter items; a row must match all of them.
     */
    public DataFilter( List<Item> items )
    {
        this.items = items;
    }

    /**
     * @return the filter items.
     */
    public List<Item> getItems()
    {
        return items;
    }

    /**
     * One filter item: a row property, an optional ExtJS operator and the value to compare with.
     */
    public static class Item
    {
        private final String property;

        private final String operator;

        private final Object value;

        /**
         * @param property row property to test.
         * @param operator ExtJS operator ({@code like}, {@code =}, {@code !=}, {@code <}, {@code <=},
         *                 {@code >}, {@code >=}, {@code in}, {@code notin} or their word forms);
         *                 {@code null} means {@code like}.
         * @param value    value to compare with (text, number, boolean or a list for {@code in}).
         */
        public Item( String property, String operator, Object value )
        {
            this.property = property;
            this.operator = operator;
            this.value = value;
        }

        /**
         * @return the row property to test.
         */
        public String getProperty()
        {
            return property;
        }

        /**
         * @return the ExtJS operator, or {@code null} for {@code like}.
         */
        public String getOperator()
        {
            return operator;
        }

        /**
         * @return the value to compare with.
         */
        public Object getValue()
        {
            return value;
        }
    }
}
