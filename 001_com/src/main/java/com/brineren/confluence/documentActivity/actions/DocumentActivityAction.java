/*
 * Page-level workflow report action for document activity, gated by a dark feature and by the
 * space's history visibility setting.
 */
package com.brineren.confluence.documentActivity.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.confluence.workflowreports.action.PageReportCommand;

public class DocumentActivityAction extends PageReportCommand {

    private DarkFeatureManager darkFeatureManager;

    public DocumentActivityAction() {
    }

    @Override
    public void doExecuteInternal(AbstractPage page) {
    }

    /**
     * True only when the dark feature is enabled for all users; an empty Optional counts as off.
     * The setter-injected manager must be set before this is called.
     */
    public boolean isPermitted() {
        return darkFeatureManager
            .isEnabledForAllUsers("brineren.workflows.newactivity.entries.only")
            .orElse(false);
    }

    @Override
    public boolean requiresEditPermission() {
        // Edit permission is required only when the page's space has history visibility
        // CONTRIBUTORS; calling equals on the constant keeps a null visibility from failing.
        WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(getPage().getSpaceKey());
        return WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility);
    }

    @Override
    public boolean requiresSpaceAdminPermission() {
        return false;
    }

    public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }
}
