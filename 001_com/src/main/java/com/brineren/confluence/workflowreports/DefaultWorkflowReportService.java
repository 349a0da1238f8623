/*
 * Runs workflow content searches for the report service and returns their results as iterators.
 * Each public method fills a WorkflowReportOptions with space keys, states, an assignee, labels or
 * a parent id. runStatesSearch then ANDs the inherited default queries with the state clause and
 * an optional assignee clause. runContentSearch hands that query to the search manager and wraps
 * the hits in ContentIterator, which loads pages one at a time and skips stale or deleted ones.
 * getAssignedApprovals reuses that search but reads every hit at once and narrows the pages to the
 * active tasks of the given users.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportSortEnum;
import com.brineren.confluence.workflowreports.search.AssigneeQuery;
import com.brineren.confluence.workflowreports.search.TaskAssigneeQuery;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.model.ContentTask;
import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.workflowreports.search.NamedSort;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.ReportSort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowReportService extends AbstractWorkflowReportCreator implements WorkflowReportService {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowReportService.class);

    /**
     * Passed as the max entries of every options object built here, and from there into the
     * PaginationSupport created in runContentSearch.
     */
    private static final int MAX_ENTRIES = 1000;

    public DefaultWorkflowReportService(@ComponentImport SearchManager searchManager, @ComponentImport AnyTypeDao anyTypeDao) {
        super(searchManager, anyTypeDao);
    }

    @Override
    public Iterator<ContentEntityObject> getContentByState(String spaceKeys, String states, ReportSort sort) throws WorkflowException {
        WorkflowReportOptions options = makeOptions(spaceKeys, sort);
        options.setStateNames(states);
        return runStatesSearch(options);
    }

    @Override
    public Iterator<ContentEntityObject> getChildrenByState(String ancestorId, String states, ReportSort sort) throws WorkflowException {
        // No space keys are given here, so the query relies on the parent id set below rather than
        // on space restriction.
        WorkflowReportOptions options = makeOptions(null, sort);
        options.setStateNames(states);
        options.setParentId(ancestorId);
        return runStatesSearch(options);
    }

    @Override
    public Iterator<ContentEntityObject> getAssignedContent(String userName, String spaceKeys, ReportSort sort) throws WorkflowException {
        WorkflowReportOptions options = makeOptions(spaceKeys, sort);
        options.setAssignee(userName);
        return runStatesSearch(options);
    }

    @Override
    public Iterator<ContentEntityObject> getContentByStateAndLabel(String spaceKeys, String states, String label, boolean and, ReportSort sort) throws WorkflowException {
        WorkflowReportOptions options = makeOptions(spaceKeys, sort);
        options.setStateNames(states);
        // Several labels are comma-separated; "and" requires all of them instead of any.
        for (String name : MiscUtils.splitAndTrim(label)) {
            options.addLabel(new Label(name));
        }
        options.setMustHaveAllLabels(and);
        return runStatesSearch(options);
    }

    /**
     * The active tasks of the pages where one of the users is assigned to a task, with only the
     * tasks currently assigned to one of them.
     */
    @Override
    public Iterator<ContentTask> getAssignedApprovals(Set<String> usernames, String spaceKey) throws WorkflowException {
        // This options object carries no sort, unlike the ones built by makeOptions.
        WorkflowReportOptions options = new WorkflowReportOptions(spaceKey, null, null, MAX_ENTRIES);
        Set<SearchQuery> queries = makeDefaultQueries(options);
        // A BooleanQuery with only should clauses, so a page matches if any one of the users is a
        // task assignee on it.
        queries.add(new BooleanQuery(null, usernames.stream().map(name -> (SearchQuery) new TaskAssigneeQuery(name)).collect(Collectors.toSet()), null));
        TaskService taskService = PluginContainerManager.getComponent(TaskService.class);
        List<ContentTask> tasks = new ArrayList<>();
        // The iterator is drained here, so every task is collected before returning, unlike the
        // lazy iterators of the other methods. A page can match the index while also holding tasks
        // for other people, so each active task is kept only if it has a current assignment that
        // names one of the requested users.
        runContentSearch(options, new BooleanQuery(queries, null, null)).forEachRemaining(content ->
                taskService.getActiveTasks(content).stream()
                        .filter(contentTask -> contentTask.getTask().getCurrentAssignment() != null
                                && contentTask.getTask().getCurrentAssignment().getAssigneesUserNames().stream().anyMatch(usernames::contains))
                        .forEach(tasks::add));
        return tasks.iterator();
    }

    private WorkflowReportOptions makeOptions(String spaceKeys, ReportSort sort) {
        // sort must not be null, since its name and order are read directly. When
        // makeSortNoDefault yields no known sort, options.getSort() is null. In that case the raw
        // sort name is kept as a NamedSort with the order resolved by getOrder.
        WorkflowReportOptions options = new WorkflowReportOptions(spaceKeys, null, WorkflowReportSortEnum.makeSortNoDefault(sort.getSort(), sort.getOrder()), MAX_ENTRIES);
        if (options.getSort() == null) {
            options.setCustomSort(new NamedSort(sort.getSort(), WorkflowReportSortEnum.getOrder((sort.getOrder()))));
        }
        return options;
    }

    private Iterator<ContentEntityObject> runStatesSearch(WorkflowReportOptions options) throws WorkflowException {
        Collection<SearchQuery> queries = makeDefaultQueries(options);
        // appendStateQuery is inherited and adds the state clauses built from the options' state
        // names.
        appendStateQuery(options, queries);

        // Only null skips the assignee clause; an empty string still adds one.
        if (options.getAssignee() != null) {
            queries.add(new AssigneeQuery(options.getAssignee()));
        }

        // Every clause is a must clause, so a page has to satisfy all of them.
        SearchQuery query = new BooleanQuery(queries, null, null);

        return runContentSearch(options, query);
    }

    private Iterator<ContentEntityObject> runContentSearch(WorkflowReportOptions options, SearchQuery query) throws WorkflowException {
        PaginationSupport paginationSupport = new PaginationSupport<ContentEntityObject>(options.getMaxEntries());
        // make search object
        ISearch search = createSearchObject(options, paginationSupport, query);
        try {
            SearchResults results = searchManager.search(search);
            return new ContentIterator(results);
        } catch (InvalidSearchException e) {
            // Wrapped so that callers only see the interface's checked WorkflowException.
            throw new WorkflowException(e);
        }
    }

    /**
     * Lookahead iterator over search hits. hasNext loads and caches the next acceptable page in
     * next, so calling hasNext repeatedly does not skip results. It uses the outer instance's
     * anyTypeDao, which is why the class is not static.
     */
    public class ContentIterator implements Iterator<ContentEntityObject> {

        Iterator<SearchResult> iterator;
        AbstractPage next;

        public ContentIterator(SearchResults results) {
            this.iterator = results.iterator();
            this.next = null;
        }

        @Override
        public boolean hasNext() {
            if (next != null) {
                return true;
            }

            while (iterator.hasNext()) {
                SearchResult result = iterator.next();
                // The cast requires every hit to resolve to an AbstractPage, while a null lookup
                // falls through to the skip below.
                next = (AbstractPage) anyTypeDao.findByHandle(result.getHandle());
                // all draft or deleted pages must not be included
                if (next != null && next.isLatestVersion() && !next.isDeleted()) {
                    return true;
                }
                // Cleared so that a rejected page is never returned as the cached candidate.
                next = null;
            }
            return false;
        }

        @Override
        public AbstractPage next() {
            if (next != null) {
                AbstractPage ret = next;
                this.next = null;
                return ret;
            }

            if (!hasNext()) {
                // When no acceptable page is left, an ArrayIndexOutOfBoundsException is thrown
                // rather than NoSuchElementException.
                throw new ArrayIndexOutOfBoundsException();
            }

            AbstractPage ret = next;
            this.next = null;
            return ret;
        }

        @Override
        public void remove() {
            // Removal is unsupported because the hits come from a search result, not a mutable
            // collection.
            throw new RuntimeException("not permitted");
        }
    }
}
