/*
 * Loads a global workflow template by name for the designer and wraps it in an EditWorkflowHelper
 * that the view reads through getEditWorkflowHelper. Any workflow already in session is dropped
 * first. A missing template or a WorkflowException gives ERROR. Only application administrators
 * pass isPermitted.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;

public class EditGlobalWorkflowAction extends ConfluenceActionSupport{

    private static final Logger log = Logger.getLogger(EditGlobalWorkflowAction.class);
    private AdhocWorkflowManager adhocWorkflowManager;
    private WorkflowContainerManager workflowContainerManager;
    private EditWorkflowHelper editWorkflowHelper;
    private AdhocWorkflowsLicenseManager licenseManager;
    
    private String workflowName;
    private String tab;
    
    public String execute() throws Exception {
        try {
            // This runs before the lookup, so a failed lookup still leaves the session without a
            // workflow.
            adhocWorkflowManager.removeWorkflowFromSession();
            // The space key is null here, unlike the space action, which passes its own key.
            Workflow workflow = workflowContainerManager.getWorkflowTemplate(null, workflowName);
            if (workflow == null)
                return ERROR;
            // A null space with production and newWorkflow both false sends the helper's links to
            // the global admin actions, such as editGlobalWorkflow.action, saveglobalworkflow and
            // viewglobalworkflows.action. No markup body is set, so getWorkflowMarkupBody returns
            // null for this action.
            editWorkflowHelper = new EditWorkflowHelper(workflow, DesignerTab.parse(tab), (Space)null, false, false);
            return SUCCESS;
        } catch (WorkflowException e){
            log.error(e.getMessage());
        }
        return ERROR;
    }

    public EditWorkflowHelper getEditWorkflowHelper() {
        return editWorkflowHelper;
    }
    
    @Override
    public boolean isPermitted() {
        // Checks the application-wide ADMINISTER permission, not a space permission.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }
    
    public void setAdhocWorkflowManager(AdhocWorkflowManager adhocWorkflowManager) {
        this.adhocWorkflowManager = adhocWorkflowManager;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }
    
    public void setTab(String tab) {
        this.tab = tab;
    }

    public void setWorkflowContainerManager(WorkflowContainerManager workflowContainerManager) {
        this.workflowContainerManager = workflowContainerManager;
    }

    public AdhocWorkflowsLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(@Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

}
