/*
 * Builds a CQL query from a resolved filter and the view context, runs it through
 * CQLSearchService, and loads each hit as an AbstractPage via PageManager. It reads start and
 * count from the view context and writes back the next start and hasMore. A flat search runs when
 * there is no parent page or the depth is zero. With a positive depth under a parent, it fetches
 * ancestors too, keeps only results within that depth, and repeats the query until the limit is
 * filled or results run out. A failed query is logged and the pages gathered so far are returned.
 */
package com.brineren.confluence.adhoclists.lists;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchSort;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.lists.model.ChecklistViewContext;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.model.SortType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of Checklist resolver. Executes query for retrieving rows for Ad-hoc Lists using CQL
 */
public class DefaultChecklistResolver implements ChecklistResolver
{
    private final static Logger log = LoggerFactory.getLogger(DefaultChecklistResolver.class);

    private final CQLSearchService cqlSearchService;
    private final PageManager pageManager;

    public static final String CQL_ORDER_ASCENDING = "asc";
    public static final String CQL_ORDER_DESCENDING = "desc";

    public DefaultChecklistResolver(CQLSearchService cqlSearchService, PageManager pageManager)
    {
        this.cqlSearchService = cqlSearchService;
        this.pageManager = pageManager;
    }

    @Override
    public List<SpaceContentEntityObject> getRows(ChecklistViewContext viewContext, ResolvedFilter filter) throws AdhocListsException
    {
        List<SpaceContentEntityObject> pages = new ArrayList<>();
        String cqlQuery = getCqlFromFilter(viewContext, filter);
        int start = viewContext.getStart();
        int limit = viewContext.getCount();
        int depth = filter.getDepth();

        try
        {
            // In flat mode, start advances by the number of pages returned. For example, start 0
            // with 20 results gives a next start of 20.
            if (depth == 0 || filter.getParentPage() == null)
            {
                PageResponse<Content> pageResponse = cqlSearchService.searchContent(cqlQuery, new SimplePageRequest(start, limit));

                for (Content content : pageResponse.getResults())
                {
                    pages.add(pageManager.getAbstractPage(content.getId().asLong()));
                }
                viewContext.setStart(start + pages.size());
                viewContext.setHasMore(pageResponse.hasMore());
            }
            else
            {
                // A negative depth with a parent page runs no query, returns an empty list and
                // leaves the view context unchanged.
                if (depth > 0)
                {
                    boolean queryDone = false;
                    
                    // Whole result pages are added, so the total can exceed the limit. For
                    // example, with limit 20, keeping 12 and then 15 returns 27 pages.
                    while (pages.size() < limit && !queryDone)
                    {
                        PageResponse<Content> pageResponse = cqlSearchService.searchContent(cqlQuery, new SimplePageRequest(start, limit), new Expansion("ancestors"));
                        // Result ancestor counts start from the space root, so the requested depth
                        // is offset by the parent's own ancestor count. For example, a parent with
                        // 2 ancestors and depth 1 keeps results with at most 3 ancestors, which
                        // are its direct children.
                        int effectiveDepth = filter.getParentPage() != null && filter.getParentPage().getAncestors() != null ? depth + filter.getParentPage().getAncestors().size() : depth;
                        
                        for (Content content : pageResponse.getResults())
                        {
                            if (effectiveDepth >= content.getAncestors().size())
                            {
                                pages.add(pageManager.getAbstractPage(content.getId().asLong()));
                            }
                        }
                        
                        queryDone = !pageResponse.hasMore();
                        // Start advances by the full limit regardless of how many results were
                        // kept, so the next call continues after the filtered-out results as well.
                        start+= limit;
                    }
                    
                    viewContext.setStart(start);
                    // hasMore stays true only when the loop stopped because the limit was filled
                    // while results remained.
                    viewContext.setHasMore(!queryDone);
                }
            }
        }
        catch (Exception e)
        {
            // After an error, start and hasMore may be left at their values from before the call.
            log.error("There was an error executing CQL: " + cqlQuery + " with filter: " + filter + ", start = " + start + " and limit = " + limit, e);
        }

        return pages;
    }

    /**
     * Converts Ad-hoc Lists filter to CQL query
     */
    protected String getCqlFromFilter(ChecklistViewContext viewContext, ResolvedFilter filter)
    {
        StringBuilder cqlQuery = new StringBuilder("type = page");

        if (!filter.isAllSpaces())
        {
            // Searching all spaces skips both the parent and space clauses. With a parent page,
            // the ancestor clause replaces the space clause.
            if (filter.getParentPage() != null)
            {
                cqlQuery.append(" AND ancestor = ").append(filter.getParentPage().getIdAsString());
            }

            String spaceKey = StringUtils.isNotBlank(filter.getSpaceKey()) ? filter.getSpaceKey() : viewContext.getSpaceKey();
            if (StringUtils.isNotBlank(spaceKey) && filter.getParentPage() == null){
            cqlQuery.append(" AND space.key = \"").append(escapeCqlString(spaceKey)).append("\"");
            }
        }

        if (filter.getLabelsList() != null && filter.getLabelsList().size() > 0)
        {
            // Each label is ANDed, so a page must carry every listed label to match.
            for (Label label : filter.getLabelsList())
            {
                cqlQuery.append(" AND label = \"").append(escapeCqlString(label.getName())).append("\"");
            }
        }

        cqlQuery.append(getCqlSortingFromContext(viewContext));

        return cqlQuery.toString();
    }

    /**
     * Escapes backslashes and double quotes so the value stays inside a quoted CQL string
     */
    private static String escapeCqlString(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. For example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Converts sorting filter to CQL sorting query
     */
    protected String getCqlSortingFromContext(ChecklistViewContext viewContext)
    {
        StringBuilder cqlSorting = new StringBuilder(" ORDER BY");

        SortType sortType = viewContext.getSortType();

        // Sort keys other than CREATED and TITLE fall back to lastmodified. With no sort type at
        // all, the order is lastmodified desc.
        if (sortType != null)
        {
            if (sortType.getSortBy() == SortType.SortBy.CREATED)
            {
                cqlSorting.append(" created");
            }
            else if (sortType.getSortBy() == SortType.SortBy.TITLE)
            {
                cqlSorting.append(" title");
            }
            else
            {
                cqlSorting.append(" lastmodified");
            }

            cqlSorting.append(getCqlOrder(sortType.getOrder()));

        }
        else
        { // default sorting
            cqlSorting.append(" lastmodified desc");
        }

        return cqlSorting.toString();
    }

    /**
     * Converts SearchSort order to CQL sorting order term
     */
    protected String getCqlOrder(SearchSort.Order order)
    {
        // Only ASCENDING maps to asc. A null order or any other value gives desc.
        if (order != null && order.equals(SearchSort.Order.ASCENDING))
        {
            return " " + CQL_ORDER_ASCENDING;
        }
        else
        {
            return " " + CQL_ORDER_DESCENDING;
        }
    }

}
