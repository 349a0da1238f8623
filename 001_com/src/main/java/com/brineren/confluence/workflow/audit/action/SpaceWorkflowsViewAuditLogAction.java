/*
 * Serves a space's workflow audit log page to space administrators in a web sudo session. The
 * space and its key come from the inherited paginated list action, getItems asks AuditService for
 * the records under that key, and 100 is handed to the superclass constructor.
 * getAuditLoggingStatusHtml and getUserByKey give the view the same status lozenge and user lookup
 * as the global audit page.
 */
package com.brineren.confluence.workflow.audit.action;

import com.atlassian.confluence.pages.actions.AbstractPaginatedListAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.confluence.workflow.audit.service.AuditService;

import java.util.List;

@WebSudoRequired
public class SpaceWorkflowsViewAuditLogAction extends
		AbstractPaginatedListAction {

	private AuditService workflowAuditService;
	private WorkflowConfigurationManager workflowConfigurationManager;
	@ComponentImport
	private UserAccessor userAccessor;
	private String docoUrl = "https://docs.example/doco/spaceadminaudittools";

	public SpaceWorkflowsViewAuditLogAction() {
		super(100);
	}

	/**
	 * Passes the inherited space key where the global page passes null.
	 */
	public List<AuditLegacyRecord> getItems() {
		return workflowAuditService.getLegacyRecords(getKey());
	}

	@Override
	public boolean isPermitted() {
		// Both checks must pass: first the superclass's own permission check, then ADMINISTER on
		// the inherited space for the logged-in user, so a viewer without space admin rights is
		// refused.
		return super.isPermitted()
				&& permissionManager.hasPermission(getAuthenticatedUser(),
						Permission.ADMINISTER, space);
	}

	/**
	 * Returns an HTML snippet displaying Audit Log on/off status
	 */
	public String getAuditLoggingStatusHtml() {
		Boolean enabled = workflowConfigurationManager.isAuditLoggingEnabled();
		// Null counts as false, giving the same message-key suffix as the global page; for
		// example, off yields an empty extra class and the text for the ".enabled.false" key.
		enabled = enabled == null ? false : enabled;

		String css = enabled ? "aui-lozenge-success" : "";
		String html = String
				.format("<span class=\"aui-lozenge %s\">%s</span>",
						css,
						getText("approvalsworkflow.configuration.section.auditlog.enabled."
								+ enabled));
		return html;
	}

	public ConfluenceUser getUserByKey(String key) {
		return userAccessor.getUserByKey(new UserKey(key));
	}

	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public void setWorkflowAuditService(AuditService workflowAuditService) {
		this.workflowAuditService = workflowAuditService;
	}

	public void setWorkflowConfigurationManager(
			WorkflowConfigurationManager workflowConfigurationManager) {
		this.workflowConfigurationManager = workflowConfigurationManager;
	}

	public String getDocoUrl() {
		return docoUrl;
	}
}
