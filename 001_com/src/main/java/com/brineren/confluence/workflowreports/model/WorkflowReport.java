/*
 * Holds the state of one rendered workflow report: options, pagination, entries, filter choices
 * and per-state counts. It also builds the links the report view uses to re-sort, filter or page.
 * The current-state, assignee, approval and filter setters record each choice both in a field and
 * in a shared params map. Every URL getter starts from a copy of that map, overrides keys as
 * asked, and appends the non-blank pairs to the base url. So setUrl and those setters must run
 * before any URL getter for the links to carry them.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.brineren.confluence.util.pagination.PaginationSupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WorkflowReport {
    public static final String TYPE_STATES = "states";
    public static final String TYPE_APPROVALS = "approvals";
    public static final String TYPE_PAGE = "page";
    public static final String TYPE_DASHBOARD = "dashboard";
    public static final String TYPE_TASKS = "tasks";
    public static final String TYPE_STATS = "stats";

    private final WorkflowReportOptions options;
    private List<String> statesNames;
    private List<String> assignees;
    private List<?> approvals;
    private String currentStateName;
    private String currentApprovalName;
    private String currentFilter;
    private String currentAssignee;
    /**
     * Until setEntries is called, getEntries returns this immutable empty list rather than null.
     */
    private List<WorkflowReportEntry> entries = Collections.emptyList();
    private final PaginationSupport paginationSupport;
    private String url;
    /**
     * Query parameters carried on every generated link. The constructor seeds it with sort and
     * order, and the current-* setters extend it.
     */
    private final Map<String, String> params = new HashMap<String, String>();
    /**
     * Stays -1 until setNextIndex runs, and getMoreUrl writes it as startIndex. Calling getMoreUrl
     * first therefore yields startIndex=-1.
     */
    private int nextIndex;
    private boolean hasStates;
    private boolean hasDueDate;
    private boolean showPartialPagination;
    /**
     * Per-state entry counts keyed by state name, filled through addStateCount.
     */
    private final Map<String, Integer> statesCount;

    public WorkflowReport(WorkflowReportOptions options, PaginationSupport paginationSupport) {
        // Sort parameters are added only when the sort differs from the default, so default links
        // carry none. When no sort enum is set, the search sort supplies the key and a lower-cased
        // order instead.
        if (options.getSort() != WorkflowReportSortEnum.getDefault()) {
            if (options.getSort() == null) {
                params.put("sort", options.getSearchSort().getKey());
                params.put("order", options.getSearchSort().getOrder().toString().toLowerCase());
            } else {
                params.put("sort", options.getSort().getField());
                params.put("order", options.getSort().getOrder());
            }
        }

        this.paginationSupport = paginationSupport;
        this.options = options;
        nextIndex = -1;
        showPartialPagination = false;
        statesCount = new HashMap<>();
    }

    /**
     * Takes the state names from the options themselves and has no pagination.
     */
    public WorkflowReport(WorkflowReportOptions options) {
        this(options, options.getStateNames(), null);
    }

    public WorkflowReport(WorkflowReportOptions options, List<String> statesNames, PaginationSupport paginationSupport) {
        this(options, paginationSupport);
        this.statesNames = statesNames;
        hasStates = true;
    }

    public WorkflowReport(List<?> approvals, PaginationSupport paginationSupport, WorkflowReportOptions options) {
        this(options, paginationSupport);
        this.approvals = approvals;
        hasStates = false;
    }

    public void addStateCount(String state, int count) {
        statesCount.put(state, count);
    }

    /**
     * A state that was never counted makes get return null, and unboxing that null throws. The
     * catch turns this into 0, so getStateCount("Draft") before any addStateCount("Draft", n)
     * returns 0.
     */
    public int getStateCount(String state) {
        try {
            return statesCount.get(state);
        } catch (Exception e) {
            return 0;
        }
    }

    public void setCurrentStateName(String currentStateName) {
        // A null or blank name is ignored entirely, so any earlier state choice and its param are
        // left as they were.
        if (currentStateName == null || currentStateName.trim().isEmpty()) {
            return;
        }

        params.put("state", currentStateName);
        this.currentStateName = currentStateName;
    }

    public void setCurrentAssignee(String currentAssignee) {
        // A blank assignee is stored in the field but not put into params.
        if (StringUtils.isNotBlank(currentAssignee)) {
            params.put("assignee", currentAssignee);
        }
        this.currentAssignee = currentAssignee;
    }

    public void setCurrentApprovalName(String currentApprovalName) {
        // Unlike the state and assignee setters, this stores any value, including null or blank.
        // getUrl(Map) then leaves such blank values out of links.
        params.put("approval", currentApprovalName);
        this.currentApprovalName = currentApprovalName;
    }

    public void setCurrentFilter(String currentFilter) {
        params.put("filter", currentFilter);
        this.currentFilter = currentFilter;
    }

    /**
     * Gives the order a column header link should request. If that column is already the sort
     * field, it returns the reverse of the current order. Otherwise it returns whatever order
     * makeSort(field, null) produces.
     */
    public String sortOrder(String field) {
        if (options.getSort() != null && options.getSort().getField().equals(field)) {
            return options.getSort().getReverseOrder();
        }

        return WorkflowReportSortEnum.makeSort(field, null).getOrder();
    }

    @HtmlSafe
    public String getUrl() {
        return getUrl(params);
    }

    public String getMoreUrl() {
        // Works on a copy, so startIndex never leaks into params or into later links.
        Map<String, String> newParams = new HashMap<String, String>(params);
        newParams.put("startIndex", Integer.toString(nextIndex));
        return getUrl(newParams);
    }

    public String getUrl(final String key, final String value) {
        // Overriding on a copy lets one link change, for example, the sort without touching the
        // shared params. Passing a blank value drops that key from this link only, since
        // getUrl(Map) skips blank values.
        final Map<String, String> overridenParams = new HashMap<String, String>(params);
        overrideParam(key, value, overridenParams);
        return getUrl(overridenParams);
    }

    public String getUrl(final String key1, final String value1, final String key2, final String value2) {
        final Map<String, String> overridenParams = new HashMap<String, String>(params);
        overrideParam(key1, value1, overridenParams);
        overrideParam(key2, value2, overridenParams);
        return getUrl(overridenParams);
    }

    private void overrideParam(final String key, final String value, final Map<String, String> overridenParams) {
        overridenParams.put(key, value);
    }

    public boolean isShowHeader() {
        return !options.isHideHeader();
    }

    public boolean isShowFilter() {
        // Hides the filter only for a pending report tied to a user name; every other combination
        // shows it.
        return !options.isPending() || options.getUserName() == null;
    }

    /**
     * Returns an empty string, not a bare query, when no base url is set. It joins with '&' if the
     * url already has a query, else '?'. Values are URL-encoded and keys are not, and a trailing
     * '&' is left. Example: url "/r" with {state=Draft} gives "/r?state=Draft&". Pair order
     * follows HashMap iteration, so it is not fixed.
     */
    private String getUrl(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(url)) {
            sb.append(url);
            if (url.contains("?")) {
                sb.append('&');
            } else {
                sb.append('?');
            }

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (StringUtils.isNotBlank(entry.getValue())) {
                    String value = HtmlUtil.urlEncode(entry.getValue());
                    sb.append(entry.getKey()).append('=').append(value).append('&');
                }
            }
        }
        return sb.toString();
    }

    /**
     * The three filter checks compare case-insensitively, so "Approved" also matches. A null
     * filter makes all three false.
     */
    public boolean isApproved() {
        return "approved".equalsIgnoreCase(currentFilter);
    }

    public boolean isPending() {
        return "pending".equalsIgnoreCase(currentFilter);
    }

    public boolean isRejected() {
        return "rejected".equalsIgnoreCase(currentFilter);
    }

    public WorkflowReportOptions getOptions() {
        return options;
    }

    public List<String> getStatesNames() {
        return statesNames;
    }

    public void setAssignees(List<String> assignees) {
        this.assignees = assignees;
    }

    public List<String> getAssignees() {
        return assignees;
    }

    public List<?> getApprovals() {
        return approvals;
    }

    public String getCurrentStateName() {
        return currentStateName;
    }

    public String getCurrentApprovalName() {
        return currentApprovalName;
    }

    public String getCurrentFilter() {
        return currentFilter;
    }

    public String getCurrentAssignee() {
        return currentAssignee;
    }

    public List<WorkflowReportEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<WorkflowReportEntry> entries) {
        this.entries = entries;
    }

    public PaginationSupport getPaginationSupport() {
        return paginationSupport;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setNextIndex(int nextIndex) {
        this.nextIndex = nextIndex;
    }

    public int getNextIndex() {
        return nextIndex;
    }

    public void setHasStates(boolean hasStates) {
        this.hasStates = hasStates;
    }

    public boolean isHasStates() {
        return hasStates;
    }

    public void setHasDueDate(boolean hasDueDate) {
        this.hasDueDate = hasDueDate;
    }

    public boolean isHasDueDate() {
        return hasDueDate;
    }

    public void setShowPartialPagination(boolean showPartialPagination) {
        this.showPartialPagination = showPartialPagination;
    }

    public boolean isShowPartialPagination() {
        return showPartialPagination;
    }
}
