/*
 * Serves the global workflow audit log page to sessions that pass web sudo. execute asks
 * AuditService for the legacy records with a null space key and hands them to a PaginationSupport
 * that shows 100 per page by default. The view then reads the current page from
 * getPaginationSupport, resolves stored user keys with getUserByKey and shows an on/off lozenge
 * built by getAuditLoggingStatusHtml. The services arrive through setters and must be set before
 * execute runs.
 */
package com.brineren.confluence.workflow.audit.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.confluence.workflow.audit.service.AuditService;

import java.util.List;

@WebSudoRequired
public class GlobalWorkflowsViewAuditLogAction extends ConfluenceActionSupport {
	/**
	 * Default page size, used by the no-argument constructor.
	 */
	public static final int ITEMS_PER_PAGE = 100;

	private AuditService workflowAuditService;
	@ComponentImport
    private UserAccessor userAccessor;
    private WorkflowConfigurationManager workflowConfigurationManager;

	protected PaginationSupport<AuditLegacyRecord> paginationSupport;

	private final String docoUrl = "https://docs.example/doc/auditlog";

	public GlobalWorkflowsViewAuditLogAction() {
		this(ITEMS_PER_PAGE);
	}

	/**
	 * Creates the paginator up front, so setStartIndex can be called before execute.
	 */
	public GlobalWorkflowsViewAuditLogAction(int itemsPerPage) {
		this.paginationSupport = new PaginationSupport<AuditLegacyRecord>(
				itemsPerPage);
	}

	@Override
	public String execute() throws Exception {
		// Each call to getItems queries the service again; execute fetches once and keeps the list
		// in the paginator.
		List<AuditLegacyRecord> items = getItems();
		// A null list leaves the paginator without items instead of failing.
		if (items != null) {
			getPaginationSupport().setItems(items);
		}
		return SUCCESS;
	}

	public List<AuditLegacyRecord> getItems() {
		// Null stands where SpaceWorkflowsViewAuditLogAction passes its space key.
		return workflowAuditService.getLegacyRecords(null);
	}

	public void setStartIndex(final int startIndex) {
		paginationSupport.setStartIndex(startIndex);
	}

	public ConfluenceUser getUserByKey(String key) {
		// Turns a user key string back into a ConfluenceUser, for example the acting user's key
		// string that AuditEventListener stores.
		return userAccessor.getUserByKey(new UserKey(key));
	}
	
	/**
	 * Returns an HTML snippet displaying Audit Log on/off status
	 */
	public String getAuditLoggingStatusHtml() {
		Boolean enabled = workflowConfigurationManager.isAuditLoggingEnabled();
		// A null setting counts as off, so the message key always ends in "true" or "false".
		enabled = enabled != null && enabled;
		
		String css = enabled ? "aui-lozenge-success" : "";
		String html = String.format("<span class=\"aui-lozenge %s\">%s</span>", 
				css, getText("approvalsworkflow.configuration.section.auditlog.enabled." + enabled));
		return html;
	}

	public void setWorkflowAuditService(AuditService workflowAuditService) {
		this.workflowAuditService = workflowAuditService;
	}

	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public void setWorkflowConfigurationManager(
			WorkflowConfigurationManager workflowConfigurationManager) {
		this.workflowConfigurationManager = workflowConfigurationManager;
	}

	public PaginationSupport<AuditLegacyRecord> getPaginationSupport() {
		return paginationSupport;
	}

	public String getDocoUrl() {
		return docoUrl;
	}
}
