/*
 * Space-scoped workflow builder screen: the space is required and view permission on it is
 * enforced by the parent action, and on top of that the user must be a space administrator.
 * execute always returns success; id is only stored and read back.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;

public class WorkflowBuilderAction extends AbstractSpaceAction implements SpaceAware {

	private String id;

	public String execute() {
		return "success";
	}

	@Override
	public boolean isPermitted() {
		// The parent check runs first and covers the required space and view permission, so the
		// ADMINISTER check only runs for a resolved, viewable space.
		return super.isPermitted() && permissionManager.hasPermission(
				getAuthenticatedUser(),
				Permission.ADMINISTER,
				space
		);
	}

	@Override
	public boolean isSpaceRequired() {
		return true;
	}

	@Override
	public boolean isViewPermissionRequired() {
		return true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
