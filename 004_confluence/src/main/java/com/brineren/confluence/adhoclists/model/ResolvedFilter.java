/*
 * Extends Filter with Confluence Label objects parsed from the label names, and with the Page that
 * the parent resolves to, so that pages can be matched against the filter. The copy constructors
 * copy every Filter field and then parse the labels. containsLabels checks a page's labels against
 * the parsed list.
 */
package com.brineren.confluence.adhoclists.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Filter with resolved labels.
 */
public class ResolvedFilter extends Filter
{
    /**
     * Parsed form of the label names; it is shorter than the name list when a name does not parse.
     */
    private List<Label> labelsList;
    private Page parentPage;

    public ResolvedFilter()
    {
    	super();
        labelsList = new ArrayList<Label>();
    }

    public ResolvedFilter(List<String> labels, Page parentPage)
    {
        super(labels);
        this.parentPage = parentPage;
        // labels must be non-null here, since setLabelsList calls labels.size().
        setLabelsList(labels);
    }

    public ResolvedFilter(Filter filter)
    {
    	// getLabels on the source turns a null list into an empty one, so the parse below never
    	// receives null.
    	setLabels(filter.getLabels());
    	setParent(filter.getParent());
    	setDepth(filter.getDepth());
    	setSpaceKey(filter.getSpaceKey());
    	setLabelsList(filter.getLabels());
        setAllSpaces(filter.isAllSpaces());
    }

    public ResolvedFilter(Filter filter, Page parent)
    {
    	setLabels(filter.getLabels());
    	setParent(filter.getParent());
    	setDepth(filter.getDepth());
    	setSpaceKey(filter.getSpaceKey());
    	setLabelsList(filter.getLabels());
        setAllSpaces(filter.isAllSpaces());
        setParentPage(parent);
    }

    /**
     * Stores the names, then parses each one against the current thread's authenticated user and
     * keeps only the non-null results.
     */
    public void setLabelsList(List<String> labels) {
        setLabels(labels);
        labelsList = new ArrayList<>(labels.size());
        for (String labelName : labels) {
            ParsedLabelName labelNameObj = LabelParser.parse(labelName, AuthenticatedUserThreadLocal.get());
            if (labelNameObj != null) labelsList.add(labelNameObj.toLabel());
        }
    }

    public boolean containsLabels(AbstractPage abstractPage)
    {
        // Checks the name list, not the parsed list, so a filter with no names matches every page.
        if (getLabels().size() == 0) return true;
        List<Label> pageLabels = abstractPage.getLabels();
        // Relies on Label equality; for example labels {a,b} match a page labelled {a,b,c} but not
        // one labelled {a}.
        return pageLabels.containsAll(labelsList);
    }

    public List<Label> getLabelsList() {
        return labelsList;
    }

    @Override
    public String toString()
    {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SIMPLE_STYLE);
    }

    public Page getParentPage()
    {
        return parentPage;
    }

    public void setParentPage(Page parentPage)
    {
        this.parentPage = parentPage;
    }
}
