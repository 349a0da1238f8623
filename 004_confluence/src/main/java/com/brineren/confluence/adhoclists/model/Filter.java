/*
 * Holds the criteria a list uses to pick pages: label names, a parent reference, a depth, a space
 * key and an all-spaces switch, bound to XML through JAXB field access. The label accessors, the
 * comma-joined string and the label query set all read the same label list. A parent equal to the
 * marker constant switches the filter to child pages only.
 */
package com.brineren.confluence.adhoclists.model;

import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Filter model object
 */
@XmlRootElement(name = "filter")
@XmlAccessorType(XmlAccessType.FIELD)
public class Filter
{
    public final static String SELF = "@self";

    protected int depth = 0;

    protected String spaceKey;
    
	private List<String> labels;

	private String parent;

	/**
	 * Whether the filter should consider all spaces.
	 */
	private boolean allSpaces = false;
	
	public Filter()
	{
		labels = Lists.newArrayList();
	}

    public Filter(List<String> labels)
    {
        // this() allocates an empty list that the next line replaces, so new Filter(null) leaves
        // labels null until getLabels substitutes an empty list.
        this();
        this.labels = labels;
    }

	public List<String> getLabels()
    {
        // A null list becomes an immutable empty list, so adding through the list returned here
        // then throws UnsupportedOperationException.
        if (labels == null)
            labels = Collections.emptyList();
        return labels;
    }

    public String getLabelsAsCommaSeparatedString()
    {
        // Reads the field directly, so null gives "" without replacing the field; for example
        // ["a","b"] gives "a,b".
        if (labels == null || labels.size() == 0) return "";
        return labels.stream().collect(Collectors.joining(","));
    }

    /**
     * Builds a new set on every call, one LabelQuery per label name; XmlTransient keeps this
     * derived value out of the XML.
     */
    @XmlTransient
    public Set<LabelQuery> getLabelsQueries() {
        Set<LabelQuery> queries = new HashSet<>();
        for (String label : getLabels())
            queries.add(new LabelQuery(label));
        return queries;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

	public boolean isChildPagesOnly() {
		// equalsIgnoreCase returns false for null, so an unset parent means the filter is not
		// limited to child pages.
		return SELF.equalsIgnoreCase(parent);
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getSpaceKey()
	{
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey)
	{
		this.spaceKey = spaceKey;
	}

	public boolean isAllSpaces() {
        return allSpaces;
    }

    public void setAllSpaces(boolean allSpaces) {
        this.allSpaces = allSpaces;
    }

    @Override
	public String toString() 
    {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SIMPLE_STYLE);
	}
}
