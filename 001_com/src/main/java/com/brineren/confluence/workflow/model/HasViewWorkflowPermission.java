/*
 * Checks whether the authenticated user may view workflow information in the space of the value
 * store's page, optionally negated; the permission manager is fetched from the plugin container
 * each time.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class HasViewWorkflowPermission extends BooleanCondition {
    public HasViewWorkflowPermission(boolean not, String value)
    {
        super(not, value);
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
    }

    @Override
    protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException {
        // The user comes from the request thread rather than the value store, and the page must be
        // non-null so that its space can be read.
        return getWorkflowPermissionManager().canViewWorkflows(valueStore.getPage().getSpace(), AuthenticatedUserThreadLocal.get());
    }

    @Override
    public String toString(ValueStore valueStore) {
        if (not) return "user does not have permission to view workflow information";
        else return "user has permission to view workflow information";
    }
    
    private WorkflowPermissionManager getWorkflowPermissionManager() {
    	return PluginContainerManager.getComponent(WorkflowPermissionManager.class);
    }
}
