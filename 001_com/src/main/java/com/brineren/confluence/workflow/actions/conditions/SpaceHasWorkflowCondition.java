/*
 * Shows a web item in a space only when the current user may view workflows there and the accessor
 * reports that the space has workflows.
 */
package com.brineren.confluence.workflow.actions.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;

public class SpaceHasWorkflowCondition extends BaseConfluenceCondition
{
    private final WorkflowAccessor workflowAccessor;
    private final WorkflowPermissionManager workflowPermissionManager;

    public SpaceHasWorkflowCondition(WorkflowAccessor workflowAccessor, WorkflowPermissionManager workflowPermissionManager)
    {
        this.workflowAccessor = workflowAccessor;
        this.workflowPermissionManager = workflowPermissionManager;
    }

    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext)
    {
        // Hides the item early when there is no space, which also keeps getSpace() from returning
        // null in the calls below.
        if (webInterfaceContext.getSpace()==null) return false;

        // The permission check runs first and && short-circuits, so hasWorkflows is asked only for
        // users allowed to view workflows.
        return workflowPermissionManager.canViewWorkflows(webInterfaceContext.getSpace(), webInterfaceContext.getCurrentUser())
                && workflowAccessor.hasWorkflows(webInterfaceContext.getSpace());
    }
}
