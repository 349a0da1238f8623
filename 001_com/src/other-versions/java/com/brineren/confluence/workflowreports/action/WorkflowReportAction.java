/*
 * Serves a space's workflow report as a paginated list. Request parameters arrive through setters.
 * Some are read directly; others pass through getFromSessionOrParam, which remembers them per
 * space in the session. getItems builds WorkflowReportOptions from those values, asks
 * WorkflowReportManager for the report using the action's pagination support, and stores the
 * report for getWorkflowReport. isPermitted adds a check based on the space's history-visibility
 * setting. The space and the injected managers must be set before these methods run, since they
 * dereference them.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.pages.actions.AbstractPaginatedListAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RendererConfiguration;
import com.brineren.confluence.compatibility.readonlymode.AccessModeServiceWrapper;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.extractors.ApprovalsExtractor;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportSortEnum;
import com.opensymphony.util.TextUtils;
import com.opensymphony.xwork.ActionContext;

import java.util.List;

import org.apache.log4j.Logger;

public class WorkflowReportAction extends AbstractPaginatedListAction implements SpaceAware {
    private static final Logger log = Logger.getLogger(WorkflowReportAction.class);

    /**
     * A session key is this prefix, then the space key, then the parameter name, with no
     * separator. For space DOC and "filter" the key is "com.brineren.workflow.DOCfilter".
     */
    private static final String SESSIONKEYPREFIX = "com.brineren.workflow.";

    /**
     * Null until getItems runs, so getWorkflowReport returns null if called first.
     */
    private WorkflowReport workflowReport;
    /**
     * State and assignee are read straight from these fields, while approval, filter, workflowId
     * and type also fall back to the session.
     */
    private String state;
    private String approval;
    private String assignee;
    private String filter;
    private String workflowId;
    private String type;
    private String sort;
    private String order;

    private RendererConfiguration rendererConfiguration;
    private WorkflowReportManager workflowReportManager;
    private ApprovalsExtractor approvalsExtractor;
    private WorkflowConfigurationManager workflowConfigurationManager;
    private AccessModeServiceWrapper accessModeServiceWrapper;

    public WorkflowReportAction() {
    }

    public WorkflowReportAction(int itemsPerPage) {
        super(itemsPerPage);
    }

    /**
     * Returns the items of the same pagination support object passed to createReport. With context
     * path "/wiki" and space "DOC" the URL is "/wiki/spaces/workflowreport.action?key=DOC".
     */
    public List getItems() {
        workflowReport = workflowReportManager.createReport(getOptions(), getPaginationSupport());
        workflowReport.setUrl(rendererConfiguration.getWebAppContextPath() + "/spaces/" + getActionName() + ".action?key=" + space.getKey());
        return getPaginationSupport().getItems();
    }

    public String getActionName() {
        return "workflowreport";
    }

    protected WorkflowReportOptions getOptions() {
        WorkflowReportOptions options = new WorkflowReportOptions(space.getKey(), null, getSort(), 20);
        options.setStateNames(getState());
        options.setAssignee(getAssignee());
        // Either argument may come from the session rather than this request, because both getters
        // go through getFromSessionOrParam.
        options.setApprovalFilter(getFilter(), getApproval());
        options.setStatesActionReport(true);
        if (!TextUtils.stringSet(getState())) {
            approvalsExtractor.getSpaceStates(options.getSpaceKey());
        }

        return options;
    }

    public String getType() {
        // Inference runs only when no type was posted. State is checked first: with both a state
        // and an approval set, the type is "states". Calling getApproval here also refreshes its
        // session entry.
        if (type == null) {
            if (TextUtils.stringSet(getState())) {
                type = "states";
            } else if (TextUtils.stringSet(getApproval())) {
                type = "approvals";
            }
        }

        // A type found above, or posted, is stored in the session. If neither exists, the value
        // stored earlier for this space is returned.
        return getFromSessionOrParam("type", type);
    }

    private WorkflowReportSortEnum getSort() {
        // Sort and order are passed as raw request strings, and either may be null when not
        // posted.
        return WorkflowReportSortEnum.makeSort(sort, order);
    }

    public String getState() {
        return state;
    }

    public String getApproval() {
        return getFromSessionOrParam("approvalName", approval);
    }

    public String getFilter() {
        return getFromSessionOrParam("filter", filter);
    }

    public String getWorkflowId() {
        return getFromSessionOrParam("workflowId", workflowId);
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String value) {
        assignee = value;
    }

    public void setSort(String value) {
        sort = value;
    }

    public void setOrder(String value) {
        order = value;
    }


    private String getFromSessionOrParam(String key, String param) {
        // The parameter is reassigned to the full session key. For space DOC and "type" it becomes
        // "com.brineren.workflow.DOCtype", so each space keeps separate values.
        key = SESSIONKEYPREFIX + space.getKey() + key;
        String result;
        // A posted value that TextUtils.stringSet accepts replaces the stored one; otherwise the
        // session value, possibly null, is used.
        if (TextUtils.stringSet(param)) {
            result = param;
        } else {
            result = (String) ActionContext.getContext().getSession().get(key);
        }

        // Remember the value per space for later requests
        if (result != null) {
            // A null result leaves the session untouched, so a stored value lasts until a new
            // non-empty parameter overwrites it.
            ActionContext.getContext().getSession().put(key, result);
        }

        return result;
    }


    @Override
    public boolean isPermitted() {
        // Evaluated before the lambda and captured as an effectively final local, so the base
        // check runs outside the read-only exemption.
        boolean superIsPermitted = super.isPermitted();
        return accessModeServiceWrapper.withReadOnlyAccessExemption(() -> {
            // CONTRIBUTORS also requires EDITSPACE and ANY also requires VIEWSPACE for the current
            // user. A null or other visibility leaves just the base result. The lookup runs inside
            // withReadOnlyAccessExemption.
            WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(getSpaceKey());
            if (WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility)) {
                return superIsPermitted && spacePermissionManager.hasPermission("EDITSPACE", space, AuthenticatedUserThreadLocal.get());
            } else if (WorkflowVisibilityInternal.ANY.equals(visibility)) {
                return superIsPermitted && spacePermissionManager.hasPermission("VIEWSPACE", space, AuthenticatedUserThreadLocal.get());
            }
            // Otherwise fall back to the default permission check
            return superIsPermitted;
        });
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    public boolean isSpaceAdmin() {
        // True when the user may set this space's permissions or is a Confluence administrator;
        // either one is enough.
        return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, getAuthenticatedUser()) || permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }

    public WorkflowReport getWorkflowReport() {
        return workflowReport;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Each collaborator setter fills a field that getItems, getOptions or isPermitted dereference,
     * so each must be called before those methods run.
     */
    public void setWorkflowReportManager(WorkflowReportManager workflowReportManager) {
        this.workflowReportManager = workflowReportManager;
    }

    public void setRendererConfiguration(RendererConfiguration rendererConfiguration) {
        this.rendererConfiguration = rendererConfiguration;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setAccessModeServiceWrapper(AccessModeServiceWrapper accessModeServiceWrapper) {
        this.accessModeServiceWrapper = accessModeServiceWrapper;
    }

    public void setApprovalsExtractor(ApprovalsExtractor approvalsExtractor) {
        this.approvalsExtractor = approvalsExtractor;
    }
}
