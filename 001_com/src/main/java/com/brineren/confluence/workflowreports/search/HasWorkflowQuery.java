/*
 * Search query that matches content by one string value on the awphasworkflow index field. Expand
 * turns it into a plain term query on that field. Equality and hash code depend only on that
 * value, so two instances with the same string are interchangeable.
 */
package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;

import java.util.Collections;
import java.util.List;

public class HasWorkflowQuery implements SearchQuery {
    private static final String KEY = "awphasworkflow";
    private String booleanValue;


    public HasWorkflowQuery(final String booleanValue) {
        this.booleanValue = booleanValue;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public List getParameters() {
        return Collections.singletonList(booleanValue);
    }

    public String getValue(){
        return booleanValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HasWorkflowQuery that = (HasWorkflowQuery) o;
        return booleanValue != null ? booleanValue.equals(that.booleanValue) : that.booleanValue == null;
    }

    @Override
    public int hashCode() {
        return booleanValue != null ? booleanValue.hashCode() : 0;
    }

    @Override
    public SearchQuery expand() {
        // The value goes into the term query as given, unlike the page-state and workflow-name
        // queries, which hash theirs first.
        return new TermQuery(KEY, booleanValue);
    }
}
