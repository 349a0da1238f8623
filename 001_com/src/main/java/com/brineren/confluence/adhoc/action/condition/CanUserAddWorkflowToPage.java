/*
 * Decides whether a user may add a workflow to a page. The user comes from the request thread
 * rather than the context map, and the space from the page itself. Any one of three grants is
 * enough: edit permission on the page, checked even while the site is read-only; the space's
 * SETSPACEPERMISSIONS permission; or Confluence administrator rights.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

public class CanUserAddWorkflowToPage extends AbstractPageWorkflowCondition {

	private final AccessModeService accessModeService;
	private final PermissionManager permissionManager;
	private final SpacePermissionManager spacePermissionManager;

	public CanUserAddWorkflowToPage(
			WorkflowContainerManager workflowContainerManager,
			AdhocWorkflowManager adhocWorkflowManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			WorkflowPermissionManager workflowPermissionManager,
			@ComponentImport AccessModeService accessModeService,
			@ComponentImport PermissionManager permissionManager,
			@ComponentImport SpacePermissionManager spacePermissionManager
	) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
		this.accessModeService = accessModeService;
		this.permissionManager = permissionManager;
		this.spacePermissionManager = spacePermissionManager;
	}

	/**
	 * Wrapping the check in a read-only exemption keeps the edit check meaningful while the
	 * instance is in read-only mode, where editing would otherwise be refused.
	 */
	private boolean canEdit(ConfluenceUser user, AbstractPage page) {
		return accessModeService.withReadOnlyAccessExemption(
				() -> permissionManager.hasPermission(user, Permission.EDIT, page));
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		AbstractPage page = getPage(context);
		// A missing page and a page with no space both lead to null here and so to false.
		Space space = page != null ? page.getSpace() : null;

		if (space != null) {
			// Checks run in order and stop at the first grant, so the cheaper page edit check
			// usually decides before the space and admin checks are made.
			return this.canEdit(user, page) ||
					spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user) ||
					permissionManager.isConfluenceAdministrator(user);
		} else {
			return false;
		}
	}
}
