/*
 * Confluence space action, blocked in read-only mode, that reads the lite workflow version number
 * and name from the workflow configuration and exposes them, with a documentation link, through
 * getters. It requires a space and view permission, and isPermitted also requires space ADMINISTER
 * permission. The configuration manager is supplied through its setter.
 */
package com.brineren.confluence.workflows.lite.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

@ReadOnlyAccessBlocked
public class WorkflowsLiteSpaceAdminAction extends AbstractSpaceAction implements SpaceAware {

    private WorkflowConfigurationManager workflowConfigurationManager;
    private String workflowsLiteVersionNumber;
    private String workflowsLiteVersionName;
    private String docoUrl = "https://docs.example/workflows-lite";

    /**
     * Without an injected manager both version fields stay null; the result is "success" either
     * way.
     */
    public String execute() {
        if (workflowConfigurationManager != null) {
            workflowsLiteVersionNumber = workflowConfigurationManager.getConfiguration().getWorkflowVersionNumber();
            workflowsLiteVersionName = workflowConfigurationManager.getConfiguration().getWorkflowVersionName();
        }
        return "success";
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        // The current user must pass the base checks and also hold ADMINISTER permission on this
        // space.
        return super.isPermitted() && permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace());
    }

    public WorkflowConfigurationManager getWorkflowConfigurationManager() {
        return workflowConfigurationManager;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public String getWorkflowsLiteVersionNumber() {
        return workflowsLiteVersionNumber;
    }

    public String getWorkflowsLiteVersionName() {
        return workflowsLiteVersionName;
    }

    public String getDocoUrl() {
        return docoUrl;
    }
}
