package com.brineren.confluence.workflow.rules.permission;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;

/**
 * Whether the current user may add a workflow to the space: space administrators and Confluence administrators
 * may. The space is looked up by its key, so a bare space carrying only id, name and key is enough.
 */
public class CanAddSpaceWorkflow implements PermissionRule<Space> {

    private final WorkflowPermissionManager workflowPermissionManager;
    private final SpaceManager spaceManager;

    public CanAddSpaceWorkflow(WorkflowPermissionManager workflowPermissionManager, SpaceManager spaceManager) {
        this.workflowPermissionManager = workflowPermissionManager;
        this.spaceManager = spaceManager;
    }

    @Override
    public boolean validate(Space space, boolean checkTaskable) {
        if (space == null || space.getKey() == null) {
            return false;
        }
        Space stored = spaceManager.getSpace(space.getKey());
        return stored != null && workflowPermissionManager.canAdministerSpace(stored, AuthenticatedUserThreadLocal.get());
    }
}
