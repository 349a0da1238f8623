/*
 * Builds the shared parts of a Confluence content search for workflow reports from a
 * WorkflowReportOptions object. makeDefaultQueries collects parent, label, space, page/blog type
 * and filter-term clauses into one set. appendStateQuery adds the workflow state clause.
 * createSearchObject wraps a finished query in a paged ContentSearch. The search mapper can be
 * passed in or looked up from the container on first use.
 */
package com.brineren.confluence.workflowreports;

import com.brineren.confluence.util.pagination.PaginationSupport;

import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.lucene.LuceneSearchMapper;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.searchfilter.ContentPermissionsSearchFilter;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowreports.search.PageStateQuery;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;

public class AbstractWorkflowReportCreator
{
    protected final static Logger log = Logger.getLogger(AbstractWorkflowReportCreator.class);
    /**
     * Pages and blog posts, the content types makeDefaultQueries limits results to. The list is
     * static, so each constructor call replaces the list shared by all instances with a new one
     * holding the same two types.
     */
    protected static List<ContentTypeEnum> ABSTRACT_PAGES;
    /**
     * Not final, because the three-argument constructor may leave it null and debugQuery then
     * fills it from the container.
     */
    private LuceneSearchMapper searchMapper;


    protected final SearchManager searchManager;
    protected final AnyTypeDao anyTypeDao;

    /**
     * Without a search mapper, which is then looked up from the container when first needed.
     */
    public AbstractWorkflowReportCreator(SearchManager searchManager, AnyTypeDao anyTypeDao)
    {
        this(null, searchManager, anyTypeDao);
    }

    public AbstractWorkflowReportCreator(@Qualifier("searchMapper") LuceneSearchMapper searchMapper, SearchManager searchManager, AnyTypeDao anyTypeDao)
    {
        this.searchMapper = searchMapper;
        this.searchManager = searchManager;
        this.anyTypeDao = anyTypeDao;

        ABSTRACT_PAGES = new ArrayList<ContentTypeEnum>();
        ABSTRACT_PAGES.add(ContentTypeEnum.PAGE);
        ABSTRACT_PAGES.add(ContentTypeEnum.BLOG);
    }


    /**
     * A single named state is lowercased with underscores turned into spaces, so "IN_REVIEW"
     * becomes "in review". Several names are converted the same way and go in the should clauses of one
     * BooleanQuery, so any of them matches.
     */
    protected void appendStateQuery(WorkflowReportOptions options, Collection<SearchQuery> queries)
    {
        List<String> stateNames = options.getStateNames();

        // The single-name branch requires that name to be something other than "*". A lone "*"
        // falls through to the last branch.
        if ((stateNames.size() == 1) && (!isAnyState(stateNames)))
        {
            queries.add(new PageStateQuery(stateNames.get(0).toLowerCase().replace("_", " ")));
        }
        else if (stateNames.size() > 1)
        {
            Set<PageStateQuery> stateQueries = new HashSet<PageStateQuery>();
            for (String name : stateNames)
            {
                stateQueries.add(new PageStateQuery(name.toLowerCase().replace("_", " ")));
            }
            queries.add(new BooleanQuery(null, stateQueries, null));
        }
        else if ((stateNames.size() == 0) || ((stateNames.size() == 1) && (isAnyState(stateNames))))
        {
            // No names, or only "*", means any state, so the clause requires the awphasworkflow
            // field to match the prefix pattern "t*" instead. For an empty list, size() == 0 is
            // tested first, so isAnyState never reads index 0 of an empty list.
            queries.add(new TextFieldQuery("awphasworkflow", "t*", BooleanOperator.AND));
        }
    }

    /**
     * Only the first name is checked, so the list must be non-empty. It is only called for
     * single-name lists, so ["*", "DRAFT"] goes to the multi-state branch.
     */
    private boolean isAnyState(List<String> stateNames)
    {
        return stateNames.get(0).equals("*");
    }


    protected void debugQuery(ISearch search)
    {
        if (searchMapper == null)
        {
            // Lookup failures are swallowed. The null check below is the only sign of one and is
            // logged as an error before returning.
            try
            {
                searchMapper = (LuceneSearchMapper) ContainerManager.getComponent("searchMapper");
            }
            catch (Exception e)
            {
                //ignore me
            }

            if (searchMapper == null)
            {
                log.error("search mapper is null");
                return;
            }
        }
    }

    protected ISearch createSearchObject(WorkflowReportOptions options, PaginationSupport paginationSupport, SearchQuery query)
    {
        // Results are filtered by the current user's content permissions, sorted as the options
        // ask, and paged from the pagination start index with its page size.
        return new ContentSearch(
                query,
                options.getSearchSort(),
                ContentPermissionsSearchFilter.getInstance(),
                paginationSupport.getStartIndex(), paginationSupport.getPageSize());
    }

    protected void appendSpaceKeyQueries(String spaceKeys, Set<SearchQuery> queries)
    {
        if (spaceKeys != null)
        {
            // A null string adds nothing, and so does a split that yields no keys.
            String[] keys = MiscUtils.splitAndTrim(spaceKeys);

            if (keys.length == 1)
            {
                // Passes the split and trimmed key.
                queries.add(new InSpaceQuery(keys[0]));
            }
            else if (keys.length > 1)
            {
                // Several keys share one InSpaceQuery over a set, so "A, B, A" gives the set {A,
                // B}.
                Set<String> spaceKeysSet = new HashSet<String>(Arrays.asList(keys));
                queries.add(new InSpaceQuery(spaceKeysSet));
            }


        }
    }

    protected void appendSpaceKeyQueries(Set<String> spaceKeys, Set<SearchQuery> queries)
    {
        // Unlike the string overload, the set is used as given. A null or empty set adds no space
        // restriction.
        if ((spaceKeys != null) && (!spaceKeys.isEmpty()))
        {
            queries.add(new InSpaceQuery(spaceKeys));
        }
    }

    protected void addLabelQuery(WorkflowReportOptions options, Set<SearchQuery> queries)
    {
        if (options.getLabels().size() == 0)
        {
            return;
        }

        Set<SearchQuery> labelsQuery = new HashSet<SearchQuery>();

        for (Label label : options.getLabels())
        {
            labelsQuery.add(new LabelQuery(label));
        }

        // When all labels are required, or there is only one, each LabelQuery goes straight into
        // the caller's set beside the other clauses. Otherwise they become should clauses of one
        // BooleanQuery, so labels {a, b} with mustHaveAllLabels false match content carrying
        // either label.
        if (options.isMustHaveAllLabels() || (labelsQuery.size() == 1))
        {
            queries.addAll(labelsQuery);
        }
        else
        {
            queries.add(new BooleanQuery(null, labelsQuery, null));
        }
    }


    protected TextFieldQuery makeFieldQuery(String key, String value)
    {
        return new TextFieldQuery(key, value, BooleanOperator.AND);
    }


    protected Set<SearchQuery> makeDefaultQueries(WorkflowReportOptions options)
    {
        Set<SearchQuery> queries = new HashSet<SearchQuery>();


        // A set parent id limits results to its descendants through the ancestorIds field. A null
        // or empty id adds no clause.
        if (TextUtils.stringSet(options.getParentId()))
        {
            queries.add(makeFieldQuery("ancestorIds", options.getParentId()));
        }

        addLabelQuery(options, queries);
        appendSpaceKeyQueries(options.getSpaceKey(), queries);

        // This clause is added even when no other option is set.
        queries.add(new ContentTypeQuery(ABSTRACT_PAGES));


        // Each filter term becomes a field query on its key, with the words of its value joined by
        // AND.
        for (Map.Entry<String, String> filterTerm : options.getFilterTerms().entrySet())
        {
            queries.add(new TextFieldQuery(filterTerm.getKey(), filterTerm.getValue(), BooleanOperator.AND));
        }

        // The returned set has no state clause, because appendStateQuery adds that separately.
        return queries;
    }

}
