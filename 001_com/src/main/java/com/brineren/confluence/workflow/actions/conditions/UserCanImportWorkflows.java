/*
 * Shows a web item only when the workflow configuration manager says the user logged in on the
 * current thread may import workflows.
 */
package com.brineren.confluence.workflow.actions.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

public class UserCanImportWorkflows extends BaseConfluenceCondition {
    private final WorkflowConfigurationManager workflowConfigurationManager;

    public UserCanImportWorkflows(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        // The user comes from the thread-local rather than from the context and is null for
        // anonymous requests; canImportWorkflows receives it as is.
        return workflowConfigurationManager.canImportWorkflows(AuthenticatedUserThreadLocal.get());
    }
}
