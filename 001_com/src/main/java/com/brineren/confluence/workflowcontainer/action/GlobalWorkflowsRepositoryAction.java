/*
 * Backs the application-administrator page for importing global workflows from a repository. It
 * delegates the install step and the request parameters to a RepositoryActionHelper, and itself
 * provides only the license message, statistics manager and documentation link for the view. The
 * helper must be injected before afterPropertiesSet, which autowires it further.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import org.springframework.beans.factory.InitializingBean;

public class GlobalWorkflowsRepositoryAction extends ConfluenceActionSupport implements InitializingBean {

    private RepositoryActionHelper repositoryActionHelper;
    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowStatisticsManager workflowStatisticsManager;
    private String docoUrl = "https://docs.example/doc/importglobalworkflows/Wnf4zv";

    /**
     * Only renders the repository view. Installing is done by install.
     */
    @Override
    public String execute() throws Exception {
        return SUCCESS;
    }

    /**
     * The helper's return value is used directly as this action's result.
     */
    public String install() throws Exception {
        return repositoryActionHelper.install();
    }

    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

    /**
     * Marked as parameter-safe so the request can bind these values. They are forwarded to the
     * helper and not kept on this action.
     */
    @ParameterSafe
    public void setCategory(String category) {
        repositoryActionHelper.setCategory(category);
    }

    @ParameterSafe
    public void setReload(boolean reload) {
        repositoryActionHelper.setReload(reload);
    }

    @ParameterSafe
    public void setWorkflowId(String workflowId) {
        repositoryActionHelper.setWorkflowId(workflowId);
    }

    /**
     * Runs after the bean's properties are set, so repositoryActionHelper is already injected when
     * it is autowired.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        PluginContainerManager.autowireComponent(repositoryActionHelper);
    }

    public RepositoryActionHelper getRepositoryActionHelper() {
        return repositoryActionHelper;
    }

    /**
     * Restricted to application administrators, with no base permission check.
     */
    @Override
    public boolean isPermitted() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
        this.workflowStatisticsManager = workflowStatisticsManager;
    }

    public void setRepositoryActionHelper(RepositoryActionHelper repositoryActionHelper) {
        this.repositoryActionHelper = repositoryActionHelper;
    }

    public String getDocoUrl() {
        return docoUrl;
    }

    public WorkflowStatisticsManager getWorkflowStatisticsManager() {
        return workflowStatisticsManager;
    }
}
