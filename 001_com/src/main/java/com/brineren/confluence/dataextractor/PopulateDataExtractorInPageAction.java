/*
 * Confluence page action that refreshes the workflow and read-acknowledgement content properties
 * of the current page by passing the page to the injected DataExtractorManager, then returns the
 * success result. The class annotation refuses the call in read-only access mode.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.security.Permission;
import com.brineren.confluence.license.WorkflowsFeatureManager;

@ReadOnlyAccessBlocked
public class PopulateDataExtractorInPageAction extends AbstractPageAction {
    private DataExtractorManager dataExtractorManager;
    private WorkflowsFeatureManager workflowsFeatureManager;

    public String execute() {
        dataExtractorManager.updateWorkflowsContentProperties(getPage());
        dataExtractorManager.updateReadAckContentProperties(getPage());
        return "success";
    }

    @Override
    public boolean isPermitted() {
        // Only users with edit rights on this page may run the action; space or global
        // administration alone does not let a user through this check.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.EDIT, getPage());

    }

    public String getId() {
        return getPage().getIdAsString();
    }

    public void setDataExtractorManager(DataExtractorManager dataExtractorManager) {
        this.dataExtractorManager = dataExtractorManager;
    }

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }
}
