package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.FieldExistsQuery;

/**
 * Builds the search objects of the workflow searches the same way on every Confluence version.
 */
public class WorkflowsSearchConfluence9CompatibilityBuilder
{
    private WorkflowsSearchConfluence9CompatibilityBuilder()
    {
    }

    /**
     * A content search over the given window of results.
     */
    public static ISearch getContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit)
    {
        return new ContentSearch(query, sort, startOffset, limit);
    }

    /**
     * Matches the documents that have the index field.
     */
    public static SearchQuery getFieldExistsQuery(String fieldName)
    {
        return new FieldExistsQuery(fieldName);
    }
}
