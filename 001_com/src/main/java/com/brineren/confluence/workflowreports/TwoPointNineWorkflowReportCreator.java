/*
 * Builds Confluence search v2 queries for the states, dashboard, tasks and approvals reports and
 * turns the hits into report entries. Each builder starts from the inherited default queries and
 * adds report-specific clauses, ANDing them into one BooleanQuery. makeEntries then fetches search
 * pages one by one. It drops non-latest or deleted pages and pages for which the EntryCreator
 * yields nothing, until a page's worth of entries is gathered or the hits run out. It writes the
 * reduced total back into the caller's PaginationSupport. createWorkflowStats instead runs one
 * search per state and records raw hit counts.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflow.Constants;
import com.brineren.confluence.workflowreports.model.TasksReportFilter;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.search.ApprovalAssigneeQuery;
import com.brineren.confluence.workflowreports.search.AssigneeQuery;
import com.brineren.confluence.workflowreports.search.PageStateQuery;
import com.brineren.confluence.workflowreports.search.TaskAssigneeQuery;
import com.brineren.confluence.workflowreports.search.TasksStatusQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Workflow report creator for Confluence Search V2.
 *
 */
@Component
public class TwoPointNineWorkflowReportCreator extends AbstractWorkflowReportCreator implements WorkflowReportCreator {

    private static final Logger log = LoggerFactory.getLogger(TwoPointNineWorkflowReportCreator.class);

    /**
     * Consulted only by createDashboardReport to choose how pending and partial approvals are
     * combined.
     */
    private final DarkFeatureManager darkFeatureManager;

    public TwoPointNineWorkflowReportCreator(@ComponentImport SearchManager searchManager, @ComponentImport AnyTypeDao anyTypeDao, @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(searchManager, anyTypeDao);
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    public List<WorkflowReportEntry> createStatesReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, EntryCreator entryCreator) {

        Collection<SearchQuery> queries = makeDefaultQueries(options);
        appendStateQuery(options, queries);


        // Null or blank assignees add no clause here.
        if (StringUtils.isNotBlank(options.getAssignee())) {
            queries.add(new AssigneeQuery(options.getAssignee()));
        }

        SearchQuery query = new BooleanQuery(queries, null, null);

        return makeEntries(options, paginationSupport, entryCreator, query);
    }

    @Override
    public List<WorkflowReportEntry> createDashboardReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, EntryCreator entryCreator) {
        Collection<SearchQuery> queries = makeDefaultQueries(options);

        // The assignee is taken from the options, then from the options' user name, then from the
        // logged-in user. An anonymous request with neither set yields an empty list, and
        // pagination is left untouched.
        String assignee = options.getAssignee();
        if (assignee == null) {
            assignee = options.getUserName();
            if (assignee == null) {
                assignee = AuthenticatedUserThreadLocal.getUsername();
            }
        }

        if (assignee == null) {
            return Collections.emptyList();
        }


        if (log.isDebugEnabled()) {
            log.debug("Creating dashboard report for user " + assignee);
        }

        // make tasks query: active tasks for given assignee
        Collection<SearchQuery> tasksQuery = new HashSet<>();
        tasksQuery.add(new TasksStatusQuery(TasksReportFilter.ACTIVE_TASKS));
        tasksQuery.add(new TaskAssigneeQuery(assignee));
        BooleanQuery tasksBoolean = new BooleanQuery(tasksQuery, null, null);

        // make user approval query: approval assignee = assignee
        Collection<SearchQuery> approvalAssigneeQuery = new HashSet<>();
        approvalAssigneeQuery.add(new ApprovalAssigneeQuery(assignee));
        BooleanQuery approvalAssigneeBoolean = new BooleanQuery(approvalAssigneeQuery, null, null);

        // make approval status query: approvalStatus = pending OR partial
        TextFieldQuery partial = makeFieldQuery("partial", "[* TO *]");
        TextFieldQuery pending = makeFieldQuery("pending", "[* TO *]");

        BooleanQuery approvalStatusBoolean;
        // When the flag is enabled for all users, a page matches if it has either field. Otherwise
        // it must have exactly one of them, so pages carrying both partial and pending are
        // excluded. A missing flag value counts as disabled through orElse(false).
        if (Boolean.TRUE.equals(this.darkFeatureManager.isEnabledForAllUsers("brineren.workflows.dashboard.report.pending.approvals").orElse(false))) {
            Collection<SearchQuery> partialOrPendingQuery = new HashSet<>();
            partialOrPendingQuery.add(partial);
            partialOrPendingQuery.add(pending);
            approvalStatusBoolean = new BooleanQuery(null, partialOrPendingQuery, null);
        } else {
            Collection<SearchQuery> partialXorPendingQuery = new HashSet<>();
            Collection<SearchQuery> partialQuery = new HashSet<>();
            partialQuery.add(partial);
            Collection<SearchQuery> pendingQuery = new HashSet<>();
            pendingQuery.add(pending);
            // The BooleanQuery arguments are must, should and must-not clauses, in that order.
            BooleanQuery partialAndNotPending = new BooleanQuery(partialQuery, null, pendingQuery); // partial AND NOT pending
            BooleanQuery pendingAndNotPartial = new BooleanQuery(pendingQuery, null, partialQuery); // pending AND NOT partial
            partialXorPendingQuery.add(partialAndNotPending);
            partialXorPendingQuery.add(pendingAndNotPartial);
            approvalStatusBoolean = new BooleanQuery(null, partialXorPendingQuery, null);
        }

        // make approvals query: approvalAssignee=assignee AND approvalStatus IN pending OR partial
        Collection<SearchQuery> approvalsQuery = new HashSet<>();
        approvalsQuery.add(approvalAssigneeBoolean);
        approvalsQuery.add(approvalStatusBoolean);
        BooleanQuery approvalsBoolean = new BooleanQuery(approvalsQuery, null, null);

        // make tasks or approvals query: tasks_query OR approvals_query
        Collection<SearchQuery> tasksOrApprovals = new HashSet<>();
        tasksOrApprovals.add(tasksBoolean);
        tasksOrApprovals.add(approvalsBoolean);
        // The final shape is: defaults AND (active tasks for the assignee OR (approval assignee
        // AND approval status)).
        queries.add(new BooleanQuery(null, tasksOrApprovals, null));

        SearchQuery query = new BooleanQuery(queries, null, null);

        return makeEntries(options, paginationSupport, entryCreator, query);
    }

    @Override
    public List<WorkflowReportEntry> createTasksReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, EntryCreator entryCreator) {
        Collection<SearchQuery> queries = makeDefaultQueries(options);

        queries.add(new TasksStatusQuery(options.getTasksFilter()));

        if (options.getAssignee() != null) {
            queries.add(new TaskAssigneeQuery(options.getAssignee()));
        }

        // and page state match
        if (options.getStateNames() != null && !options.getStateNames().isEmpty()) {
            Collection<SearchQuery> statesQuery = new HashSet<>();
            for (String state : options.getStateNames()) {
                // State names are lower-cased with underscores turned into spaces, so "IN_REVIEW"
                // is searched as "in review".
                statesQuery.add(new PageStateQuery(state.toLowerCase().replace("_", " ")));
            }
            // Any listed state matches, since they are should clauses, while the group as a whole
            // is ANDed with the other clauses.
            queries.add(new BooleanQuery(null, statesQuery, null));
        }

        SearchQuery query = new BooleanQuery(queries, null, null);

        return makeEntries(options, paginationSupport, entryCreator, query);
    }

    @Override
    public WorkflowReport createWorkflowStats(WorkflowReportOptions options) {
        WorkflowReport report = new WorkflowReport(options);

        // One search runs per state, so getStateNames must not be null here.
        for (String stateName : options.getStateNames()) {
            Collection<SearchQuery> queries = makeDefaultQueries(options);
            queries.add(new PageStateQuery(stateName.toLowerCase().replace("_", " ")));

            SearchQuery query = new BooleanQuery(queries, null, null);
            try {
                // Only the hit count is read, so a small page size is enough;
                // getUnfilteredResultsCount reports all hits regardless of page size.
                ISearch search = createSearchObject(options, new PaginationSupport<WorkflowReportEntry>(2), query);
                SearchResults searchResults = this.searchManager.search(search);
                // This is the raw index count, with none of the latest-version, deleted or
                // empty-entry filtering that makeEntries applies. If the search is invalid, that
                // state gets no count at all.
                report.addStateCount(stateName, searchResults.getUnfilteredResultsCount());
            } catch (InvalidSearchException e) {

            }
        }
        return report;
    }

    private List<WorkflowReportEntry> makeEntries(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, EntryCreator entryCreator, SearchQuery query) {
        List<WorkflowReportEntry> entries = new ArrayList<>();

        ISearch search = createSearchObject(options, paginationSupport, query);
        // The loop below moves the start index, so the requested one is kept and restored on both
        // the success and failure paths.
        int requestedStartIndex = paginationSupport.getStartIndex();

        try {
            SearchResults results = this.searchManager.search(search);

            int count = results.getUnfilteredResultsCount();
            int initialCount = count;

            int entriesCount = 0;
            int pageSize = paginationSupport.getPageSize();
            // searchPage is 1-based: start index 40 with page size 20 gives page 3. Page size must
            // be non-zero because it is a divisor here and on the next line.
            int searchPage = (paginationSupport.getStartIndex() / pageSize) + 1;
            // For 45 hits and page size 20, (44 / 20) + 1 = 3. Because integer division truncates
            // toward zero, 0 hits gives (-1 / 20) + 1 = 1, so the loop runs once over an empty
            // result.
            int totalSearchPages = ((count - 1) / pageSize) + 1;//equivalent to ceiling(count / pageSize)

            if (log.isDebugEnabled())
                log.debug("makeEntries() -> Retrieving entries from index:{}, pageSize:{}, results: {}, total results:{}", paginationSupport.getStartIndex(), paginationSupport.getPageSize(), results.getAll().size(), results.getUnfilteredResultsCount());

            for (int i = 0; i < totalSearchPages; i++) {

                for (SearchResult searchResult : results.getAll()) {

                    AbstractPage abstractPage = (AbstractPage) anyTypeDao.findByHandle(searchResult.getHandle());
                    if (abstractPage != null && abstractPage.isLatestVersion() && !abstractPage.isDeleted()) {
                        List<WorkflowReportEntry> workflowReportEntries = entryCreator.makeEntries(abstractPage);
                        if ((workflowReportEntries != null) && (!workflowReportEntries.isEmpty())) {
                            if (log.isDebugEnabled())
                                log.debug("makeEntries() -> procesing page: {}, resulting entries:{}", abstractPage.getTitle(), workflowReportEntries.size());
                            // entriesCount counts entries, not pages, because one page may yield
                            // several entries.
                            entries.addAll(workflowReportEntries);
                            entriesCount += workflowReportEntries.size();
                        } else {
                            // Each discarded hit lowers count, so the total reported to the caller
                            // excludes hits found to be unusable. Hits on search pages never read
                            // stay counted.
                            count--;
                            if (log.isDebugEnabled()) log.debug("makeEntries() -> procesing page: {}, NO resulting entries", abstractPage.getTitle());
                        }
                    } else {
                        if (log.isDebugEnabled()) log.debug("makeEntries() ->  entry discarded:{}" , searchResult.getHandle());
                        count--;
                    }
                    // Only proceed if max allowed has not been reached.
                    if (entriesCount == pageSize) break;
                }
                // Advance to next search page range if not yet exhausted:
                if (pageSize > entriesCount && searchPage < totalSearchPages){
                    // The next window starts right after the current search page; for example, a
                    // start of 0 with page size 20 moves to 20, and searchPage becomes 2.
                    paginationSupport.setStartIndex(searchPage * pageSize);
                    searchPage++;
                    search = createSearchObject(options, paginationSupport, query);
                    results = this.searchManager.search(search);
                } else {
                    break;
                }

            }

            if (log.isDebugEnabled())
                log.debug("makeEntries() -> resulting entries-> unfilteredResultsCount:{} ResultsAfterFiltering:{} TotalEntries:{}",initialCount,count,entriesCount);
            paginationSupport.setStartIndex(requestedStartIndex);
            // With 45 hits of which 5 were discarded while filling the page, the total becomes 40.
            paginationSupport.setTotal(count);
        } catch (InvalidSearchException e) {
            paginationSupport.setStartIndex(requestedStartIndex);
            // Entries gathered before the failure are still returned, and the total is not
            // updated.
            log.error("Invalid search exception {}", e.getMessage());
        }
        return entries;
    }

    @Override
    public List<WorkflowReportEntry> createApprovalsReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, EntryCreator entryCreator) {
        Collection<SearchQuery> queries = makeDefaultQueries(options);

        // base assignee filtering

        if (options.getApproverName() != null) {
            queries.add(new ApprovalAssigneeQuery(options.getApproverName()));
        }

        // user content filtering
        if (options.getUserName() != null) {
            Collection<SearchQuery> userApprovalAssigneeQuery = new HashSet<>();
            userApprovalAssigneeQuery.add(new ApprovalAssigneeQuery(options.getUserName()));
            // A BooleanQuery with this single must clause matches pages whose approval assignee is
            // the given user.
            BooleanQuery userApprovalAssigneeBooleanQuery = new BooleanQuery(userApprovalAssigneeQuery, null, null);

            Collection<SearchQuery> nullApprovalAssignee = new HashSet<>();
            nullApprovalAssignee.add(makeFieldQuery("approvalAssignee", "[* TO *]"));
            // A BooleanQuery with only a must-not clause matches pages that have no
            // approvalAssignee field at all.
            BooleanQuery nullApprovalAssigneeBooleanQuery = new BooleanQuery(null, null, nullApprovalAssignee);

            Collection<SearchQuery> userFilterQuery = new HashSet<>();
            userFilterQuery.add(userApprovalAssigneeBooleanQuery);
            userFilterQuery.add(nullApprovalAssigneeBooleanQuery);

            // The user filter keeps pages assigned to the user OR pages with no approval assignee.
            queries.add(new BooleanQuery(null, userFilterQuery, null));
        }


        // defaultString turns a null approval name into "", which splits into an empty array, so
        // no approval clause is added below. For "Review, Legal" the parts are trimmed to "Review"
        // and "Legal" before makeId turns each into an id.
        String[] approvalNames = StringUtils.split(StringUtils.defaultString(options.getApprovalName()), APPROVALS_SEPARATOR);
        String[] approvalIds = new String[approvalNames.length];
        for (int i = 0; i < approvalNames.length; i++) {
            approvalIds[i] = Constants.makeId(approvalNames[i].trim());
        }

        Collection<SearchQuery> approvals = new HashSet<>();
        for (String approvalId : approvalIds) {
            // The "pending" filter, in any case, also accepts outdated and partial approvals of
            // the same id. Any other filter value is used as the field name, with the approval id
            // as the searched value.
            if ("pending".equalsIgnoreCase(options.getApprovalFilter())) {
                approvals.add(makeFieldQuery("pending", approvalId));
                approvals.add(makeFieldQuery("outdated", approvalId));
                approvals.add(makeFieldQuery("partial", approvalId));
            } else {
                approvals.add(makeFieldQuery(options.getApprovalFilter(), approvalId));
            }
        }
        if (!approvals.isEmpty()) {
            queries.add(new BooleanQuery(null, approvals, null));
        }


        SearchQuery query = new BooleanQuery(queries, null, null);

        return makeEntries(options, paginationSupport, entryCreator, query);
    }
}
