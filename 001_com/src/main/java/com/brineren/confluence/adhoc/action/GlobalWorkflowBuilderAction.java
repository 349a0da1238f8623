/*
 * Backs the application-wide workflow builder screen: execute always returns success, and the page
 * is permitted only to users holding application-level administer permission; the id parameter is
 * stored and read back.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;

public class GlobalWorkflowBuilderAction extends ConfluenceActionSupport {

	private String id;

	public String execute() {
		return "success";
	}

	public boolean isPermitted() {
		// The check targets the whole application, not a space or page, so space administrators
		// without global admin rights are refused.
		return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
				PermissionManager.TARGET_APPLICATION);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
