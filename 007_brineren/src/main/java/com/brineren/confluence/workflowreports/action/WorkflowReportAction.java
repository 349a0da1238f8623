/*
 * Confluence space action that lists one page of a workflow report for the current space. Request
 * parameters for state, approval, filter, assignee, sort and order arrive through setters.
 * getOptions turns them into WorkflowReportOptions, and getItems passes these options with a page
 * window to WorkflowReportManager. The report that comes back is kept for the view. isPermitted
 * adds a space-permission check, chosen by the space's history-visibility setting. Services are
 * supplied through setters.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.actions.AbstractPaginatedListAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RendererConfiguration;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportSortEnum;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WorkflowReportAction extends AbstractPaginatedListAction implements SpaceAware {
	
	/**
	 * Set only by getItems, so it stays null until getItems has run; the view must read items
	 * before calling getWorkflowReport.
	 */
	private WorkflowReport workflowReport;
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
	private WorkflowSearchService approvalsSearchService;
	private WorkflowConfigurationManager workflowConfigurationManager;
	private AccessModeService accessModeService;

	public WorkflowReportAction() {}
	
	public WorkflowReportAction(int itemsPerPage) {
		super(itemsPerPage);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public List getItems() {
		// A new typed page is created from the base action's page size and start index, so the
		// manager fills only the requested window. For example, page size 20 with start index 40
		// asks for the third page.
		PaginationSupport<Object> pages = new PaginationSupport<>(getPaginationSupport().getPageSize());
		pages.setStartIndex(getPaginationSupport().getStartIndex());
		workflowReport = workflowReportManager.createReport(getOptions(), pages);
		// Needs a non-null space. The link is built from the context path, the action name and the
		// space key; with context path "/wiki" and key "DS" it reads "/wiki/spaces/<action
		// name>.action?key=DS".
		workflowReport.setUrl(rendererConfiguration.getWebAppContextPath() + "/spaces/" + getActionName() + ".action?key=" + this.space.getKey());
		
		// The items come from the page the manager filled, not from the base action's own
		// pagination object.
		return pages.getItems();
	}

	protected WorkflowReportOptions getOptions() {
		WorkflowReportOptions options = new WorkflowReportOptions(space.getKey(), null, getSort(),  20);
		options.setStateNames(getState());
		options.setAssignee(getAssignee());
		options.setApprovalFilter(getFilter(), getApproval());
		options.setStatesActionReport(true);
		// The double negative means this branch runs when no state was given: null, empty or
		// whitespace only.
		if (!StringUtils.isNotBlank(getState())) {
			this.approvalsSearchService.getSpaceStates(options.getSpaceKey());
		}
		return options;
	}

	public String getType() {
		return type;
	}
	
	private WorkflowReportSortEnum getSort() {
		// Either sort or order may be null when the request omits it; makeSort receives both as
		// they are.
		return WorkflowReportSortEnum.makeSort(sort, order);
	}

	public String getState() {
		return state;
	}

	public String getApproval() {
		return approval;
	}

	public String getFilter() {
		return filter;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}
	
	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setOrder(String order) {
		this.order = order;
	}
	
	@Override
	public boolean isPermitted() {
		// The base check is evaluated before, and outside, the read-only exemption; the lambda
		// only combines its stored result.
		boolean superIsPermitted = super.isPermitted();
		// The visibility lookup runs under withReadOnlyAccessExemption, so it still runs when the
		// instance is in read-only mode.
		return accessModeService.withReadOnlyAccessExemption(() -> {
			WorkflowVisibilityInternal orElse = workflowConfigurationManager.getHistoryVisibility(getSpaceKey());
			// Calling equals on the constant means a null visibility falls through to the base
			// result instead of throwing. For example, with CONTRIBUTORS, a user who may view but
			// not edit the space gets false; with ANY, the same user gets true.
			if(WorkflowVisibilityInternal.CONTRIBUTORS.equals(orElse)){
				return superIsPermitted && this.spacePermissionManager.hasPermission("EDITSPACE", this.space, AuthenticatedUserThreadLocal.get());

			} else if (WorkflowVisibilityInternal.ANY.equals(orElse)){
				return superIsPermitted && this.spacePermissionManager.hasPermission("VIEWSPACE", this.space, AuthenticatedUserThreadLocal.get());
			}
			return superIsPermitted;
		});
	}
	
	@Override
	public boolean isSpaceRequired() {
		return true;
	}
	
	@Override
	public boolean isViewPermissionRequired() {
		return true;
	}
	
	/**
	 * True for a user who can set permissions on this space, or for a global Confluence
	 * administrator.
	 */
	public boolean isSpaceAdmin() {
		return this.spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, getAuthenticatedUser()) || this.permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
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
	 * The collaborator setters below are how the services reach this action; each must be set
	 * before getItems or isPermitted uses it.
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

	public void setAccessModeService(AccessModeService accessModeService) {
		this.accessModeService = accessModeService;
	}

	public void setApprovalsSearchService(WorkflowSearchService approvalsSearchService) {
		this.approvalsSearchService = approvalsSearchService;
	}
}
