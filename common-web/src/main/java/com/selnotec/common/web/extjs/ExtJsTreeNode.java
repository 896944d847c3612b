package com.selnotec.common.web.extjs;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an ExtJS tree store, built fluently and serialized to JSON as its bean properties:
 * {@code name}, {@code value}, {@code iconCls}, {@code expanded}, {@code leaf} and {@code children}.
 * A node without children is a leaf.
 */
public class ExtJsTreeNode
{
    private String name;

    private String value;

    private String iconCls;

    private boolean expanded;

    private final List<ExtJsTreeNode> children = new ArrayList<ExtJsTreeNode>();

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String getIconCls()
    {
        return iconCls;
    }

    public boolean getExpanded()
    {
        return expanded;
    }

    public boolean getLeaf()
    {
        return children.isEmpty();
    }

    /**
     * @return the child nodes, or {@code null} for a leaf.
     */
    public List<ExtJsTreeNode> getChildren()
    {
        return children.isEmpty() ? null : children;
    }

    public ExtJsTreeNode withName( String name )
    {
        this.name = name;
        return this;
    }

    public ExtJsTreeNode withValue( String value )
    {
        this.value = value;
        return this;
    }

    public ExtJsTreeNode withIconCls( String iconCls )
    {
        this.iconCls = iconCls;
        return this;
    }

    public ExtJsTreeNode withExpanded( boolean expanded )
    {
        this.expanded = expanded;
        return this;
    }

    /**
     * Appends a child node.
     *
     * @param child the child node.
     * @return this node.
     */
    public ExtJsTreeNode withChild( ExtJsTreeNode child )
    {
        children.add( child );
        return this;
    }
}
