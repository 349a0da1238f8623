/*
 * Backs the workflow builder screen for a single page or blog post: access requires edit
 * permission on the page resolved by the page action, and the page's own id is exposed to the
 * view.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.security.Permission;

public class PageWorkflowBuilderAction extends AbstractPageAction {

	@Override
	@ReadOnlyAccessBlocked
	public String execute() {
		return "success";
	}

	public boolean isPermitted() {
		boolean hasPermission = permissionManager.hasPermission(
				getAuthenticatedUser(),
				Permission.EDIT,
				getPage()
		);
		return hasPermission;
	}

	public String getId() {
		// The id comes from the resolved page, not from a request parameter, so it always matches
		// the page the permission check ran against.
		return getPage().getIdAsString();
	}
}
