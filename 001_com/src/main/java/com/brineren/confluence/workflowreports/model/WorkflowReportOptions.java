/*
 * Holds the settings of one workflow report: the space, the sort, the entry limit, flags for which
 * kind of report to build, and filters on approvals, states, users, labels and free-form terms.
 * The constructor normalises the space key and starts every collection empty, and setters fill in
 * the rest afterwards. Some setters affect other fields: setUserName overwrites the approval
 * filter, so it must run after setApprovalFilter for the forced value to stay. getSearchSort
 * prefers a custom sort over the enum sort.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.search.v2.SearchSort;
import com.brineren.confluence.util.MiscUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class WorkflowReportOptions {

    /**
     * Compared without regard to case in the constructor, together with "all"; either value leaves
     * the space key null.
     */
    public static final String ALL_SPACES_PARAM = "any";

    private int maxEntries;
    private String spaceKey;
    private WorkflowReportSortEnum sort;
    private String stateNameAsString;
    private String approvalName;
    private String approvalFilter;
    private TasksReportFilter tasksFilter;
    private boolean approvalsReport;
    private boolean statesReport;
    private boolean pageReport;
    private boolean dashboardReport;
    private boolean tasksReport;
    private boolean statsReport;
    private boolean statesActionReport = false;
    private String userName;
    private String approverName;
    private String assignee;
    private String parentId;
    private List<Label> labels;
    private boolean mustHaveAllLabels;
    private boolean hideHeader;
    private SearchSort customSort;
    /**
     * Term-to-value pairs parsed by setFilters; a repeated term keeps the last value, because
     * HashMap.put replaces it.
     */
    private Map<String, String> filterTerms;
    /**
     * Derived from stateNameAsString by setStateNames; the two stay in step only when both are set
     * through that method.
     */
    private List<String> stateNames;


    public WorkflowReportOptions(String spaceKey, String defaultSpaceKey, WorkflowReportSortEnum sort, int maxEntries) {
        // A null spaceKey skips the normalising and leaves the field null, the same result as
        // passing "any".
        if (spaceKey != null) {
            // The leading "@" is stripped first, so "@any" and "@self" are handled like their bare
            // forms, and "@DOC" becomes "DOC".
            spaceKey = spaceKey.startsWith("@") ? spaceKey.substring(1) : spaceKey;
            // "any" and "all" match in any case and give null; "self" must match exactly and takes
            // defaultSpaceKey; any other key is kept, so "Self" stays "Self".
            spaceKey = spaceKey.equalsIgnoreCase(ALL_SPACES_PARAM) || spaceKey.equalsIgnoreCase("all") ? null : spaceKey.equals("self") ? defaultSpaceKey : spaceKey;
            this.spaceKey = spaceKey;
        }

        this.sort = sort;
        this.maxEntries = maxEntries;
        approvalsReport = false;
        statesReport = false;
        // Collections start empty rather than null, so addLabel and the getters work before any
        // setter has run.
        labels = new ArrayList<Label>();
        mustHaveAllLabels = false;
        hideHeader = false;
        tasksReport = false;
        tasksFilter = TasksReportFilter.getDefault();
        filterTerms = new HashMap<String, String>();
        stateNames = new ArrayList<String>();
    }

    private void addFilterTerm(String term, String value) {
        this.filterTerms.put(term, value);
    }

    /**
     * Each entry produced by MiscUtils.splitAndTrim is expected as term:value and goes into
     * filterTerms.
     */
    public void setFilters(String asScs) {
        for (String filterTerm : MiscUtils.splitAndTrim(asScs)) {
            // Splits on the first colon, so "a:b:c" gives term "a" and value "b:c". Entries with
            // no colon, or ending in one such as "status:", are dropped, while ":x" passes with an
            // empty term.
            int ix = filterTerm.indexOf(":");
            if (ix >= 0 && ix != filterTerm.length() - 1)
                addFilterTerm(filterTerm.substring(0, ix), filterTerm.substring(ix + 1));
        }
    }

    public void setApprovalFilter(String approvalFilter, String approvalName) {
        this.approvalFilter = approvalFilter;
        this.approvalName = approvalName;
    }

    public void setStateNames(String stateNameAsString) {
        this.stateNameAsString = stateNameAsString;
        // Arrays.asList returns a fixed-size list, so after this call the list from getStateNames
        // cannot be added to.
        this.stateNames = Arrays.asList(MiscUtils.splitAndTrim(stateNameAsString));
    }

    public void setUserName(String userName) {
        this.userName = userName;
        if (userName != null) {
            // A later setApprovalFilter call replaces this value, and a null userName leaves the
            // earlier filter in place.
            this.approvalFilter = "pending"; // force to only show pending due to user parameter
        }
    }

    /**
     * Without a custom sort this dereferences sort, so sort must be non-null by then.
     */
    public SearchSort getSearchSort() {
        if (this.customSort != null) {
            return this.customSort;
        }
        return sort.getSort();
    }

    public void addLabel(Label label) {
        labels.add(label);
    }

    public boolean isPending() {
        // Case-insensitive, so "Pending" counts; a null filter gives false.
        return "pending".equalsIgnoreCase(approvalFilter);
    }

    @Override
    public String toString() {
        // Lists every field through reflection, including the collections' contents.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Returns the shared list of all filters, whatever tasksFilter holds for this report.
     */
    public List<TasksReportFilter> getTasksFilters() {
        return TasksReportFilter.ALL_FILTERS;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSort(WorkflowReportSortEnum sort) {
        this.sort = sort;
    }

    public WorkflowReportSortEnum getSort() {
        return sort;
    }

    public String getStateNameAsString() {
        return stateNameAsString;
    }

    public String getApprovalName() {
        return approvalName;
    }

    public String getApprovalFilter() {
        return approvalFilter;
    }

    public TasksReportFilter getTasksFilter() {
        return tasksFilter;
    }

    public void setTasksFilter(TasksReportFilter tasksFilter) {
        this.tasksFilter = tasksFilter;
    }

    public void setApprovalsReport(boolean approvalsReport) {
        this.approvalsReport = approvalsReport;
    }

    public boolean isApprovalsReport() {
        return approvalsReport;
    }

    public void setStatesReport(boolean statesReport) {
        this.statesReport = statesReport;
    }

    public boolean isStatesReport() {
        return statesReport;
    }

    public void setPageReport(boolean pageReport) {
        this.pageReport = pageReport;
    }

    public boolean isPageReport() {
        return pageReport;
    }

    public void setDashboardReport(boolean dashboardReport) {
        this.dashboardReport = dashboardReport;
    }

    public boolean isDashboardReport() {
        return dashboardReport;
    }

    public void setTasksReport(boolean tasksReport) {
        this.tasksReport = tasksReport;
    }

    public boolean isTasksReport() {
        return tasksReport;
    }

    public void setStatsReport(boolean statsReport) {
        this.statsReport = statsReport;
    }

    public boolean isStatsReport() {
        return statsReport;
    }

    public void setStatesActionReport(boolean statesActionReport) {
        this.statesActionReport = statesActionReport;
    }

    public boolean isStatesActionReport() {
        return statesActionReport;
    }

    public String getUserName() {
        return userName;
    }

    public void setApproverName(String approverName) {
        this.approverName = approverName;
    }

    public String getApproverName() {
        return approverName;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Returns the list held by this object, so changes made by the caller show up here.
     */
    public List<Label> getLabels() {
        return labels;
    }

    public void setMustHaveAllLabels(boolean mustHaveAllLabels) {
        this.mustHaveAllLabels = mustHaveAllLabels;
    }

    public boolean isMustHaveAllLabels() {
        return mustHaveAllLabels;
    }

    public void setHideHeader(boolean hideHeader) {
        this.hideHeader = hideHeader;
    }

    public boolean isHideHeader() {
        return hideHeader;
    }

    public void setCustomSort(SearchSort customSort) {
        this.customSort = customSort;
    }

    /**
     * Returns the map held by this object, not a copy.
     */
    public Map<String, String> getFilterTerms() {
        return filterTerms;
    }

    public List<String> getStateNames() {
        return stateNames;
    }
}
