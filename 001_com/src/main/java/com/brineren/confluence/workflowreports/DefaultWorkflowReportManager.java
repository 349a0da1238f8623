/*
 * Turns report macro parameters into WorkflowReportOptions, then builds a WorkflowReport of stats,
 * approvals, dashboard, tasks or page states. The kind and the search settings come from the
 * options plus parameters of the current Struts request: state, sort, order, startIndex, assignee,
 * approval and filter. The report builders set the pagination start index from the request. They
 * then hand workflowReportCreator a per-page function that returns report entries for one page, or
 * null. The options and pagination objects passed in are changed along the way, so callers see the
 * narrowed state, assignee, sort and approval filter afterwards.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.v2.sort.AbstractSort;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflowreports.model.TasksReportFilter;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportSortEnum;
import com.brineren.confluence.workflowreports.search.NamedSort;
import com.brineren.workflow.StateService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.randombits.confluence.support.MacroInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component whose only fields are the injected services. All per-call data lives in the
 * options, pagination and report objects passed between methods.
 */
@Component
public class DefaultWorkflowReportManager implements WorkflowReportManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowReportManager.class);

    private final WorkflowAccessor workflowAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final ValueStoreManager valueStoreManager;
    private final ApprovalManager approvalManager;
    private final UserAccessor userAccessor;
    private final WorkflowSearchService workflowSearchService;
    private final WorkflowPermissionManager workflowPermissionManager;
    private final StateService stateService;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final PermissionManager permissionManager;
    private final AttachmentManager attachmentManager;

    /**
     * Runs the searches and pagination and calls back into this class once per page. The
     * constructor asks for the TwoPointNineWorkflowReportCreator implementation in particular.
     */
    private final WorkflowReportCreator workflowReportCreator;

    public DefaultWorkflowReportManager(WorkflowAccessor workflowAccessor, ApprovalAccessor approvalAccessor,
                                        ValueStoreManager valueStoreManager, ApprovalManager approvalManager,
                                        @ComponentImport UserAccessor userAccessor,
                                        WorkflowSearchService workflowSearchService,
                                        WorkflowPermissionManager workflowPermissionManager,
                                        StateService stateService,
                                        WorkflowsFeatureManager workflowsFeatureManager,
                                        @ComponentImport PermissionManager permissionManager,
                                        @ComponentImport AttachmentManager attachmentManager,
                                        TwoPointNineWorkflowReportCreator workflowReportCreator) {
        this.workflowAccessor = workflowAccessor;
        this.approvalAccessor = approvalAccessor;
        this.valueStoreManager = valueStoreManager;
        this.approvalManager = approvalManager;
        this.userAccessor = userAccessor;
        this.workflowSearchService = workflowSearchService;
        this.workflowPermissionManager = workflowPermissionManager;
        this.stateService = stateService;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.permissionManager = permissionManager;
        this.attachmentManager = attachmentManager;
        this.workflowReportCreator = workflowReportCreator;
    }

    /**
     * Reads state, sort and order from the request before choosing the report kind, so every
     * report kind except stats uses the request-adjusted sort. Stats still gets the updated
     * options.
     */
    @Override
    public WorkflowReport createReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport) {
        String reportStates = options.getStateNameAsString();
        // A request value replaces the configured one only when the parameter is present.
        // Otherwise filterStates equals reportStates.
        String filterStates = getRequestParam("state", reportStates);

        String sort;
        String order;
        // The state parameter falls back to the configured states, so filterStates is null only
        // when both are missing. This means contains never receives null. The request's sort and
        // order are honoured only while the requested state is part of the configured state string
        // (a substring match). Otherwise the macro's own sort is used. A custom sort leaves the
        // macro's sort null; the search keeps to the custom sort whatever is set here.
        WorkflowReportSortEnum macroSort = options.getSort() != null ? options.getSort() : WorkflowReportSortEnum.getDefault();
        // && binds tighter than ||, so this is (configured states contain the requested state) or
        // (no state at all). For example, configured "draft,review" with request state "review"
        // takes the request's sort and order. Request state "published" falls back to the macro
        // sort.
        if (reportStates != null && reportStates.contains(filterStates) || filterStates == null) {
            sort=getRequestParam("sort",macroSort.getField());
            order = getRequestParam("order", macroSort.getOrder());
        } else { // if states -> state change then reset sort to default
            sort=macroSort.getField();
            order = macroSort.getOrder();
        }
        options.setSort( WorkflowReportSortEnum.makeSort(sort, order) );

        // The flags are tested in a fixed order, stats, approvals, dashboard, tasks, and the first
        // one set wins, so a later flag has no effect while an earlier one is also set.
        if(options.isStatsReport()){
            return workflowReportCreator.createWorkflowStats(options);
        }
        if (options.isApprovalsReport())
            return createApprovalsReport(options, paginationSupport);
        if (options.isDashboardReport())
            return createDashboardReport(options, paginationSupport);
        if (options.isTasksReport())
            return createTasksReport(options, paginationSupport);

        // Despite its name, spaceList holds state names. Without a space key, the configured names
        // are used unchanged. With configured names and no states-action flag, the search narrows
        // them by the options. In every other case all states known for the space are used.
        List<String> spaceList;
        if (options.getSpaceKey() == null) {
            spaceList = options.getStateNames();
        } else if (!options.getStateNames().isEmpty() && !options.isStatesActionReport()) {
            spaceList = workflowSearchService.getFilteredSpaceStates(options);
        } else {
            // we use the space states for any kind of report
            spaceList = workflowSearchService.getSpaceStates(options.getSpaceKey());
        }

        // An explicit states report is built even when the state list is empty.
        if (options.isStatesReport())
            return createStatesReport(options, spaceList, paginationSupport);

        // Otherwise the states flag is set only when states exist. When none exist, the approvals
        // flag is set so later readers of the options see which report was built.
        if (!spaceList.isEmpty()) {
            options.setStatesReport(true);
            return createStatesReport(options, spaceList, paginationSupport);
        } else {
            // no states found
            options.setApprovalsReport(true);
            return createApprovalsReport(options, paginationSupport);
        }
    }

    /**
     * Builds a states report for one chosen state, with the space's assignees and due-date flag
     * for the report's filter controls.
     */
    private WorkflowReport createStatesReport(WorkflowReportOptions options, List<String> stateNames, PaginationSupport<?> paginationSupport) {
        WorkflowReport report = new WorkflowReport(options, stateNames, paginationSupport);

        // The start index is set after the report is constructed and before the search, so the
        // search starts at the requested page.
        paginationSupport.setStartIndex(getStartIndexFromRequest());

        // currentStateName - if the requested state is not one of the given states we use the config state as fallback
        String stateName = stateNames.contains(getRequestParam("state", options.getStateNameAsString()))
            ? getRequestParam("state", options.getStateNameAsString()) : options.getStateNameAsString();

        String assignee = getRequestParam("assignee", options.getAssignee());
        List<String> assignees = workflowSearchService.getSpaceAssignees(options.getSpaceKey());
        // Narrows the options to the chosen state and request assignee so the page search filters
        // by them.
        options.setStateNames(stateName);
        options.setAssignee(assignee);

        report.setCurrentStateName(stateName);
        report.setAssignees(assignees);
        report.setHasDueDate(workflowSearchService.hasDueDate(options.getSpaceKey()));
        // A blank assignee still goes into the options, but the report's current assignee is left
        // unset.
        if (StringUtils.isNotBlank(assignee))
            report.setCurrentAssignee(assignee);

        List<WorkflowReportEntry> entries = getEntries(options, paginationSupport, stateName);
        report.setEntries(entries);

        return report;
    }

    /**
     * Dashboard entries are built per page for the options' user name; no request filters are
     * applied beyond the start index.
     */
    private WorkflowReport createDashboardReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport) {
        WorkflowReport report = new WorkflowReport(options, paginationSupport);

        paginationSupport.setStartIndex(getStartIndexFromRequest());
        report.setEntries(getDashboardEntries(options, paginationSupport));
        return report;
    }

    /**
     * Unlike the states report, the current assignee is set on the report even when it is null or
     * blank.
     */
    private WorkflowReport createTasksReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport) {
        WorkflowReport report = new WorkflowReport(options, paginationSupport);

        paginationSupport.setStartIndex(getStartIndexFromRequest());

        String assignee = getRequestParam("assignee", options.getAssignee());
        List<String> assignees = workflowSearchService.getSpaceAssignees(options.getSpaceKey());
        report.setAssignees(assignees);
        report.setCurrentAssignee(assignee);
        options.setAssignee(assignee);

        report.setEntries(getSpaceTasksEntries(options, paginationSupport));

        return report;
    }

    /**
     * The space's approvals are loaded first. They feed both the report and the default approval
     * name.
     */
    private WorkflowReport createApprovalsReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport) {
        List<Approval> approvals = workflowAccessor.getAllApprovalsForSpace(options.getSpaceKey());
        WorkflowReport report = new WorkflowReport(approvals, paginationSupport, options);
        paginationSupport.setStartIndex(getStartIndexFromRequest());

        String approvalName = getRequestParam("approval", options.getApprovalName());
        String filter = getRequestParam("filter", options.getApprovalFilter());

        // A missing or blank filter becomes "pending".
        if (!StringUtils.isNotBlank(filter)) {
            filter = "pending";
        }

        // With no approval requested, all approvals of the space are joined. For example,
        // approvals Review and Legal build "Review,Legal," and substring(0, -1) drops the trailing
        // comma to give "Review,Legal".
        if (!StringUtils.isNotBlank(approvalName)) {
            if (approvals.isEmpty()) {
                // return like we have no pages
                paginationSupport.setItems(Collections.emptyList());
                return report;
            }
            StringBuilder approvalNamesTokenized = new StringBuilder();
            for (Approval approval : approvals)
                approvalNamesTokenized.append(approval.getName()).append(",");
            approvalNamesTokenized = new StringBuilder(StringUtils.substring(approvalNamesTokenized.toString(), 0, -1));
            approvalName = approvalNamesTokenized.toString();
        }

        // Stores the resolved filter and approval name in the options so the approvals search uses
        // them.
        options.setApprovalFilter(filter, approvalName);

        report.setCurrentApprovalName(approvalName);
        report.setCurrentFilter(filter);

        List<WorkflowReportEntry> entries = getEntries(options, paginationSupport, report, approvalName, filter);
        report.setEntries(entries);
        return report;
    }

    /**
     * Space comes from space, then spaces, then the macro's own space. The macro's space key is
     * also passed as the second constructor argument.
     */
    @Override
    public WorkflowReportOptions makeOptions(MacroInfo macroInfo) {
        String space = getSpace(macroInfo);

        String sortName = macroInfo.getMacroParams().getString("sort", null);
        AbstractSort namedSort = null;
        WorkflowReportSortEnum sort;
        if (sortName != null) {
            String order;
            // A leading "-" means descending and "+" or no prefix means ascending, and the prefix
            // is stripped. For example, "-title" gives field "title", descending.
            if (sortName.startsWith("-")) {
                order = "descending";
                sortName = sortName.substring(1);
            } else if (sortName.startsWith("+")) {
                order = "ascending";
                sortName = sortName.substring(1);
            } else
                order = "ascending";

            // A name that is not a built-in sort gives null here. It then becomes a NamedSort
            // custom sort, and the enum sort stays null in the options.
            sort = WorkflowReportSortEnum.makeSortNoDefault(sortName, order);
            if (sort == null) {
                namedSort = new NamedSort(sortName, WorkflowReportSortEnum.getOrder(order));
            }
        } else
            sort = WorkflowReportSortEnum.getDefault();

        // The max parameter sets the entry count, with DEFAULT_ENTRIES when it is absent.
        int maxEntries = macroInfo.getMacroParams().getInteger("max", DEFAULT_ENTRIES);
        WorkflowReportOptions options = new WorkflowReportOptions(space, macroInfo.getSpace().getKey(), sort, maxEntries);

        options.setCustomSort(namedSort);
        // Every options object starts as a states report; createReport later decides whether that
        // holds.
        options.setStatesReport(true);
        addFilters(options, macroInfo);

        // "labels" takes precedence over "label".
        String labels = macroInfo.getMacroParams().getString("labels", null);
        if (labels == null)
            labels = macroInfo.getMacroParams().getString("label", null);
        setOptionLabels(options, labels);

        // "state" takes precedence over "states", and the value is lower-cased before it is
        // stored.
        String state = macroInfo.getMacroParams().getString("state", macroInfo.getMacroParams().getString("states", null));
        if (state != null) {
            options.setStateNames(state.toLowerCase());
        }

        return options;
    }

    /**
     * Same parsing as the MacroInfo variant, except that the space comes only from the map, with
     * currentspace as the last fallback, and the resolved space is used for both space arguments.
     */
    @Override
    public WorkflowReportOptions makeOptions(Map<String, String> macroParams) {
        String space = getSpace(macroParams);

        String sortName = MapUtils.getString(macroParams, "sort");
        AbstractSort namedSort = null;
        WorkflowReportSortEnum sort;
        if (sortName != null) {
            String order;
            if (sortName.startsWith("-")) {
                order = "descending";
                sortName = sortName.substring(1);
            } else if (sortName.startsWith("+")) {
                order = "ascending";
                sortName = sortName.substring(1);
            } else
                order = "ascending";

            sort = WorkflowReportSortEnum.makeSortNoDefault(sortName, order);
            if (sort == null) {
                namedSort = new NamedSort(sortName, WorkflowReportSortEnum.getOrder(order));
            }
        } else
            sort = WorkflowReportSortEnum.getDefault();

        // MapUtils.getIntValue returns DEFAULT_ENTRIES when max is missing or not a number.
        int maxEntries = MapUtils.getIntValue(macroParams, "max", DEFAULT_ENTRIES);
        WorkflowReportOptions options = new WorkflowReportOptions(space, space, sort, maxEntries);

        options.setCustomSort(namedSort);
        options.setStatesReport(true);
        addFilters(options, macroParams);

        String labels = MapUtils.getString(macroParams, "labels");
        if (labels == null)
            labels = MapUtils.getString(macroParams, "label");
        setOptionLabels(options, labels);

        String state = MapUtils.getString(macroParams, "state", MapUtils.getString(macroParams, "states"));
        if (state != null) {
            options.setStateNames(state.toLowerCase());
        }

        return options;
    }

    /**
     * With null labels the options are left untouched, including the must-have-all flag. A leading
     * "&" means a page needs every label. For example, "&a, b" adds labels a and b and sets
     * must-have-all to true.
     */
    private void setOptionLabels(WorkflowReportOptions options, String labels) {
        if (Objects.isNull(labels)) return;
        boolean all = false;
        if (labels.startsWith("&")) {
            all = true;
            labels = labels.substring(1);
        }
        for (String labelName : MiscUtils.splitAndTrim(labels)) {
            options.addLabel(new Label(labelName));
        }
        options.setMustHaveAllLabels(all);
    }

    /**
     * Resolves space, then spaces, then currentspace, and returns null when all three are missing.
     */
    private String getSpace(Map<String, String> params) {
        return MapUtils.getString(params, "space", MapUtils.getString(params, "spaces", MapUtils.getString(params, "currentspace")));
    }
    /**
     * Falls back to the key of the space the macro sits in when neither space nor spaces is given.
     */
    private String getSpace(MacroInfo macroInfo) {
        String space = macroInfo.getMacroParams().getString("space", macroInfo.getMacroParams().getString("spaces", null));
        if (space == null) {
            return macroInfo.getSpace().getKey();
        } else
            return space;
    }
    /**
     * "filter" wins over "filters"; when both are absent, null is stored as the filters.
     */
    private void addFilters(WorkflowReportOptions options, Map<String, String> params) {
        String filters = MapUtils.getString(params, "filter", MapUtils.getString(params, "filters"));
        options.setFilters(filters);
    }
    private void addFilters(WorkflowReportOptions options, MacroInfo macroInfo) {
        String filters = macroInfo.getMacroParams().getString("filter", macroInfo.getMacroParams().getString("filters", null));
        options.setFilters(filters);
    }

    /**
     * For each page, collects what the options' user name has to act on. That means the last state
     * assignment, open assigned page tasks when the workflows app feature is on, and approvals
     * listing the user as a required approver. Entries from every page are then sorted with
     * DASHBOARD_COMPARATOR.
     */
    private List<WorkflowReportEntry> getDashboardEntries(WorkflowReportOptions options, PaginationSupport<?> paginationSupport) {
        List<WorkflowReportEntry> dashboardEntries =
            workflowReportCreator.createDashboardReport(options, paginationSupport, (page) -> {
                List<WorkflowReportEntry> entries = new ArrayList<>();

                // A page without a current state returns null, not an empty list, so it
                // contributes no entries at all.
                PageState pageState = (PageState)stateService.getCurrentState(page);
                if(pageState == null){
                    if(log.isDebugEnabled())
                        log.debug("pagestate is null");
                    return null;
                }

                Assignment assignment = pageState.getLastAssignment();
                if(assignment != null){
                    // The options' user name is the receiver of equals, so dashboard options must
                    // carry a user name.
                    if(options.getUserName().equals(assignment.getAssignee())){
                        entries.add(new WorkflowReportEntry(page, pageState, null));
                    }
                } else {
                    if(log.isDebugEnabled())
                        log.debug("assignment is null");
                }

                if(log.isDebugEnabled())
                    log.debug("assignments entries:{}", entries.size());

                if(workflowsFeatureManager.isWorkflowsApp()) {
                    loadPageTasks(options, page, pageState, entries);
                } else {
                    if(log.isDebugEnabled())
                        log.debug("pagetasks entries won't be shown");
                }

                // The workflow lookup is wrapped so that a WorkflowException keeps the assignment
                // and task entries already collected for this page.
                try {
                    PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(page);
                    if(Objects.isNull(pageWorkflows)) {
                        if(log.isDebugEnabled())
                            log.debug("pageworkflows is null");
                        return entries;
                    }

                    // Only approvals still uncompleted in the current state are checked.
                    List<Approval> uncompletedApprovals = approvalManager.getUncompletedApprovals(page, pageState);
                    if (uncompletedApprovals.isEmpty()) {
                        if(log.isDebugEnabled())
                            log.debug("pageworkflows uncompletedapprovals is empty");
                        return entries;
                    }

                    // The label lets the inner approver loop jump straight to the next approval
                    // once an entry is added, so each approval yields at most one entry per page.
                    approvalcheck_loop: for (Approval approval : uncompletedApprovals) {
                        ApprovalCheck approvalCheck
                            = approvalAccessor.getLatestApprovalCheck(page, pageState, approval.getName(), 0);
                        if (Objects.isNull(approvalCheck)) {
                            if(log.isDebugEnabled())
                                log.debug("pageworkflows uncompletedapprovals approvalcheck is null");
                            continue;
                        }
                        String[] requiredApprovers = approvalCheck.getRequiredApprovers();
                        if(requiredApprovers != null && requiredApprovers.length > 0){
                            for (String approver : requiredApprovers) {
                                if (options.getUserName().equals(approver)) {
                                    // Both approver lists are combined so that either kind of
                                    // latest response counts as the user having already responded.
                                    List<Approver> approvers = approvalCheck.getLatestApprovers(true);
                                    approvers.addAll(approvalCheck.getLatestApprovers(false));
                                    // The approval is skipped when the user is already among the
                                    // latest approvers and the check is still up to date for this
                                    // page and state. That skip uses a plain continue, which moves
                                    // to the next approver name.
                                    if (approverListContainsUser(approvers, approver)
                                        && approvalCheck.isCheckUpToDate(page, pageState, true, attachmentManager)) {
                                        if(log.isDebugEnabled())
                                            log.debug("pageworkflows uncompletedapprovals approvalcheck requiredApprovers latestApprover list don't contain approver or not up to date");
                                        continue;
                                    }
                                    DecoratedApprovalCheck decoratedApprovalCheck
                                        = new DecoratedApprovalCheck(pageWorkflows.getValueStore(), approvalCheck, approval, false, false, attachmentManager);
                                    // An entry is added only when the decorated check reports it
                                    // can execute.
                                    if (decoratedApprovalCheck.canExecute()) {
                                        entries.add(new WorkflowReportEntry(page, decoratedApprovalCheck, pageState));
                                        continue approvalcheck_loop;
                                    }
                                    if(log.isDebugEnabled())
                                        log.debug("pageworkflows uncompletedapprovals approvalcheck requiredApprovers decoratedApprovalCheck can not execute");
                                } else {
                                    if(log.isDebugEnabled())
                                        log.debug("pageworkflows uncompletedapprovals approvalcheck requiredApprovers approver does not match");
                                }
                            }
                        }
                        else {
                            if(log.isDebugEnabled())
                                log.debug("pageworkflows uncompletedapprovals approvalcheck requiredApprovers is empty");
                        }
                    }
                } catch(WorkflowException ignored) {
                    if(log.isDebugEnabled())
                        log.debug("getDashboardEntries() -> exception:" + ignored.getMessage());
                }
                return entries;
            });
        dashboardEntries.sort(WorkflowReportEntry.DASHBOARD_COMPARATOR);
        return dashboardEntries;
    }

    /**
     * Adds at most one entry per page: the first incomplete task whose last assignment names the
     * options' user. Completed or unassigned tasks are skipped.
     */
    private void loadPageTasks(WorkflowReportOptions options, AbstractPage page, PageState pageState, List<WorkflowReportEntry> entries) {
        List<PageTask> pageTasks = pageState.getPageTasks().get();
        if (pageTasks.isEmpty()) {
            if(log.isDebugEnabled())
                log.debug("pageTasks is empty");
            return;
        }
        for (PageTask task : pageTasks) {
            if(task.isCompleted())
                continue;
            Assignment assignment = task.getLastAssignment();
            if(assignment == null) {
                if(log.isDebugEnabled())
                    log.debug("pageTasks: task assignment is null");
                continue;
            }
            if(options.getUserName().equals(assignment.getAssignee())) {
                entries.add(new WorkflowReportEntry(page, pageState, task, null, null));
                // The break stops at the first matching task, so a page with several tasks for the
                // same user still shows once.
                break;
            }
        }
    }

    /**
     * Null approvers in the list are skipped rather than compared.
     */
    private boolean approverListContainsUser(List<Approver> approvers, String matchUserName) {
        for (Approver approver : approvers) {
            if (approver != null && approver.getUserName().equals(matchUserName))
                return true;
        }
        return false;
    }

    /**
     * Per page, requires VIEW permission for the logged-in user and a current state, and returns
     * null otherwise. It then keeps tasks passing the status filter and the assignee filter.
     */
    private List<WorkflowReportEntry> getSpaceTasksEntries(WorkflowReportOptions options, PaginationSupport<?> paginationSupport) {
        return workflowReportCreator.createTasksReport(options, paginationSupport,
            (page) -> {
                List<WorkflowReportEntry> entries = new ArrayList<>();

                if(!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page))
                    return null;

                PageState pageState = (PageState) stateService.getCurrentState(page);
                if(pageState == null) return null;

                PageWorkflows pageWorkflows = null;
                TasksReportFilter tasksFilter = options.getTasksFilter();
                for (PageTask task : pageState.getPageTasks().get()) {
                    // ALL_TASKS keeps every task, ACTIVE_TASKS drops completed ones, and
                    // COMPLETED_TASKS drops incomplete ones. Any other filter value, null
                    // included, drops every task.
                    if(tasksFilter != TasksReportFilter.ALL_TASKS){
                        if(tasksFilter == TasksReportFilter.ACTIVE_TASKS && task.isCompleted())
                            continue;
                        else if (tasksFilter == TasksReportFilter.COMPLETED_TASKS && !task.isCompleted())
                            continue;
                        else if (tasksFilter != TasksReportFilter.ACTIVE_TASKS && tasksFilter != TasksReportFilter.COMPLETED_TASKS)
                            continue;
                    }
                    // The assignee test depends on the filter. ALL requires a matching or absent
                    // completion performer and an assignment including the user. ACTIVE checks
                    // only the assignment, and COMPLETED checks only the completion. A completed
                    // task with no completion record therefore passes COMPLETED.
                    if(options.getAssignee() != null){
                        if(tasksFilter == TasksReportFilter.ALL_TASKS){
                            TaskCompletion completion = task.getLastCompletion();
                            if(completion != null && !completion.getPerformer().equals(options.getAssignee()))
                                continue;
                            Assignment assignment = task.getLastAssignment();
                            if(assignment == null || !assignment.isUserAssigned(options.getAssignee()))
                                continue;
                        } else if(tasksFilter == TasksReportFilter.ACTIVE_TASKS){
                            Assignment assignment = task.getLastAssignment();
                            if(assignment == null || !assignment.isUserAssigned(options.getAssignee()))
                                continue;
                        } else if (tasksFilter == TasksReportFilter.COMPLETED_TASKS) {
                            TaskCompletion completion = task.getLastCompletion();
                            if(completion != null && !completion.getPerformer().equals(options.getAssignee()))
                                continue;
                        }
                    }
                    // Page workflows are loaded once per page and only when the first task passes
                    // the filters; a null result leaves the entry without a states container.
                    if (pageWorkflows == null)
                        pageWorkflows = workflowAccessor.getPageWorkflows(page);
                    WorkflowReportEntry entry
                        = new WorkflowReportEntry(page, pageState, task, null, (pageWorkflows != null ? pageWorkflows.getStatesContainer() : null));
                    entries.add(entry);
                }
                return entries;
            }
        );
    }

    /**
     * Per page, builds one state entry when the page is visible to the logged-in user. If the
     * options name a user, the page's state must also offer an approval that user can approve.
     * Pages with no workflows return an empty list and invisible or non-matching pages return
     * null.
     */
    private List<WorkflowReportEntry> getEntries(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, String filteredStateName) {
        // An options user name switches on the per-user approval filter. A name that resolves to
        // no user gives an empty report before any search runs.
        final boolean checkAvailable = options.getUserName()!=null;
        ConfluenceUser user = null;
        if (checkAvailable){
            user = userAccessor.getUserByName(options.getUserName());
            if(user == null){
                return Collections.emptyList();
            }
        }
        final ConfluenceUser daUser = user;
        // The logged-in user is read once per call and captured by the per-page function for the
        // draft visibility check.
        final ConfluenceUser loggedUser = AuthenticatedUserThreadLocal.get();

        List<WorkflowReportEntry> entries = null;
        // With the user filter on, a fetched page of results can come back empty while more
        // results exist. The search then moves to the next start index and tries again, at most 10
        // times. For example, start 0 empty with next 20 retries at 20, and after 10 empty fetches
        // the empty list is returned.
        for (int i=0;i<10;i++) /*max fetch*/{
            entries = workflowReportCreator.createStatesReport(options, paginationSupport,
            (page) -> {
                PageState pageState = (PageState) stateService.getCurrentState(page);
                // A page with no stored state gets a PageState built from the filtered state name
                // and the page's creation date and creator, so it can still be listed.
                if (pageState == null) {
                    pageState = new PageState(filteredStateName, page.getCreationDate(),
                        1, page.getCreatorName(), true);
                }
                State state = null;
                PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
                if (pageWorkflows != null) {
                    StatesContainer statesContainer = pageWorkflows.getStatesContainer();
                    if (statesContainer != null) {
                        state = statesContainer.getState(pageState);
                    }
                    com.brineren.workflow.model.State publishedState = stateService.getPublishedState(page);
                    // The page is shown when its published state covers the current page version
                    // or the logged-in user may view drafts.
                    if ((publishedState != null && publishedState.getContentVersion() >= page.getVersion())
                        || workflowPermissionManager.canViewDrafts(page, loggedUser)) {
                        if (checkAvailable) {
                            // With the user filter on, pages whose state has no approvals are
                            // excluded, and so are pages where the user can approve none of them.
                            if (state == null || state.getApprovals().isEmpty())
                                return null;

                            boolean approvalAvailable = false;
                            for (Approval approval : state.getApprovals()) {
                                if (approvalManager.canApprove(page, daUser, approval.getName())) {
                                    approvalAvailable = true;
                                    break;
                                }
                            }
                            if (!approvalAvailable)
                                return null;
                        }
                        return Collections.singletonList(new WorkflowReportEntry(page, pageState, statesContainer));
                    }
                    return null;
                }
                else
                    return Collections.emptyList();
            });
            // A next start index below zero means there are no more results, which ends the
            // retries.
            if(checkAvailable && entries.isEmpty() && paginationSupport.getNextStartIndex()>=0){
                paginationSupport.setStartIndex(paginationSupport.getNextStartIndex());
            } else {
                break;
            }
        }

        return entries;
    }

    /**
     * Per page, builds one approval entry when the user, if any, can approve the named approval
     * and the page is visible. With the user filter on, the pagination is afterwards rewritten to
     * describe only the filtered list.
     */
    private List<WorkflowReportEntry> getEntries(WorkflowReportOptions options, PaginationSupport<?> paginationSupport, WorkflowReport report
        ,String approvalName ,String filter) {
        final boolean checkAvailable = options.getUserName()!=null;
        ConfluenceUser user = null;
        if (checkAvailable){
            user = userAccessor.getUserByName(options.getUserName());
            if(user == null){
                return Collections.emptyList();
            }
        }

        List<WorkflowReportEntry> entries = null;
        // The "pending" match ignores case, and any other filter value counts as not pending.
        boolean pending = filter.equalsIgnoreCase("pending");

        final ConfluenceUser daUser = user;
        final ConfluenceUser loggedUser = AuthenticatedUserThreadLocal.get();
        for (int i=0;i<10;i++) /*max fetch*/{
            entries = workflowReportCreator.createApprovalsReport(options, paginationSupport
                , (page) -> {
                    if (checkAvailable) {
                        if (!approvalManager.canApprove(page, daUser, approvalName)) {
                            return null;
                        }
                    }

                    // The latest check is looked up by approval name with a null state.
                    ApprovalCheck approvalCheck = approvalAccessor.getLatestApprovalCheck(page, null, approvalName, 0);
                    DecoratedApprovalCheck decoratedCheck = null;
                    PageState pageState = null;

                    com.brineren.workflow.model.State publishedState = stateService.getPublishedState(page);

                    if ((publishedState != null && publishedState.getContentVersion() >= page.getVersion())
                        || workflowPermissionManager.canViewDrafts(page, loggedUser)) {
                        // Without a stored check, a pending filter builds a check from the page's
                        // approval definition. Workflow errors are logged and the check stays
                        // null. For other filters only a warning is logged. Either way the entry
                        // is still returned, possibly with a null check and state.
                        if (approvalCheck == null) {
                            if (pending) {
                                pageState = (PageState) stateService.getCurrentState(page);
                                PageWorkflows pageWorkflows = null;
                                try {
                                    pageWorkflows = workflowAccessor.getWorkflows(page);
                                } catch (WorkflowException e) {
                                    log.warn(e.getMessage());
                                }
                                if (pageWorkflows != null) {
                                    ValueStore valueStore = valueStoreManager.createValueStore(page);
                                    Approval approval = pageWorkflows.getApproval(approvalName);
                                    if (approval != null)
                                        try {
                                            decoratedCheck = new DecoratedApprovalCheck(valueStore, approval, attachmentManager);
                                        } catch (WorkflowException e) {
                                            log.error("", e);
                                        }
                                }
                            } else {
                                log.warn("could not get approval check, re-indexing is required");
                            }
                        } else {
                            ValueStore valueStore = valueStoreManager.createValueStore(page);
                            pageState = (PageState) stateService.getCurrentState(page);
                            decoratedCheck = new DecoratedApprovalCheck(valueStore, approvalCheck, attachmentManager);
                        }

                        // The report is flagged as having states once any visible page has a
                        // current state.
                        if (pageState != null) report.setHasStates(true);
                        return Collections.singletonList(new WorkflowReportEntry(page, decoratedCheck, pageState));
                    }
                    return null;
                });
            if(checkAvailable && entries.isEmpty() && paginationSupport.getNextStartIndex()>=0){
                paginationSupport.setStartIndex(paginationSupport.getNextStartIndex());
            } else {
                break;
            }
        }

        // After user filtering, the pager shows partial pagination when the search started past 0
        // or has a next page. The next index is stored on the report, the start resets to 0 and
        // the total becomes the number of entries kept. For example, start 40 with next 60 and 3
        // entries gives partial pagination, next 60 and total 3.
        if (checkAvailable) {
            report.setShowPartialPagination(paginationSupport.getStartIndex() > 0 || paginationSupport.getNextStartIndex() > 0);
            if (paginationSupport.getNextStartIndex() > 0)
                report.setNextIndex(paginationSupport.getNextStartIndex());
            paginationSupport.setStartIndex(0);
            paginationSupport.setTotal(entries.size());
        }
        return entries;
    }

    /**
     * A missing or non-numeric startIndex gives 0. A negative number is returned as parsed.
     */
    private int getStartIndexFromRequest() {
        String startIndex = getRequestParam("startIndex");
        if (startIndex == null)
            return 0;
        try {
            return Integer.parseInt(startIndex);
        } catch (NumberFormatException e) {
            log.error("invalid start index");
            return 0;
        }
    }

    /**
     * The default is used only when the parameter is absent or has no values; an empty string is
     * returned as is.
     */
    private String getRequestParam(String key, String defaultValue) {
        String value = getRequestParam(key);
        if (value == null)
            return defaultValue;
        return value;
    }

    /**
     * Returns the first value of a parameter, so ?state=a&state=b gives "a". With no current
     * request or no parameter map, it returns null.
     */
    private String getRequestParam(String key) {
        if (ServletActionContext.getRequest() != null && ServletActionContext.getRequest().getParameterMap() != null) {
            Object param = ServletActionContext.getRequest().getParameterMap().get(key);
            if (param != null) {
                String[] result = (String[])param;
                if(result.length == 0)
                    return null;
                return result[0];
            }
        }
        return null;
    }
}
