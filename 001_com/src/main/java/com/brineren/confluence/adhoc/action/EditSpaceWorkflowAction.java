/*
 * Base designer action for space-scoped workflows. execute clears the session workflow, asks
 * getWorkflow for the workflow, builds an EditWorkflowHelper from the hooks isProduction,
 * isNewWorkflow and getTab, and loads the stored markup body by space key and workflow name.
 * Subclasses change the source and flags by overriding these hooks, which is why the fields are
 * protected. The caller needs ADMINISTER on the space on top of the base space checks.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;

@ReadOnlyAccessBlocked
public class EditSpaceWorkflowAction extends AbstractSpaceAction implements SpaceAware {

    private static final Logger log = Logger.getLogger(EditSpaceWorkflowAction.class);
    /**
     * The protected fields are shared with the create and production subclasses, which read them
     * directly.
     */
    protected WorkflowContainerManager workflowContainerManager;
    protected AdhocWorkflowManager adhocWorkflowManager;
    protected AdhocWorkflowDao adhocWorkflowDao;
    protected AdhocWorkflowsLicenseManager licenseManager;
    protected String workflowName;
    protected String tab;
    protected EditWorkflowHelper editWorkflowHelper;

    protected boolean isProduction() {
        return false;
    }

    protected boolean isNewWorkflow() {
        return false;
    }

    /**
     * This is the default source, a space template. The production subclass reads the production
     * store instead, and the create subclasses build a new workflow.
     */
    protected Workflow getWorkflow() throws WorkflowException {
        return workflowContainerManager.getWorkflowTemplate(getSpaceKey(), workflowName);
    }

    @Override
    public String execute() throws Exception {
        try {
            // The clear must come before getWorkflow, because the create subclasses store their
            // new workflow in session inside getWorkflow and this step would otherwise remove it.
            adhocWorkflowManager.removeWorkflowFromSession();
            Workflow workflow = getWorkflow();
            if (workflow == null) {
                return ERROR;
            }
            editWorkflowHelper = new EditWorkflowHelper(workflow, getTab(), getSpace(), isProduction(), isNewWorkflow());
            // The body is fetched with the workflow's own name, not the request's workflowName, so
            // a created workflow uses its generated unique name.
            editWorkflowHelper.setWorkflowMarkupBody(adhocWorkflowDao.getWorkflowTemplateBody(getSpaceKey(), workflow.getName()));
            return SUCCESS;
        } catch (WorkflowException e) {
            log.error(e.getMessage());
        }
        return ERROR;
    }

    /**
     * Unknown or missing tab names resolve to STATES through DesignerTab.parse.
     */
    protected DesignerTab getTab() {
        return DesignerTab.parse(tab);
    }

    public EditWorkflowHelper getEditWorkflowHelper() {
        return editWorkflowHelper;
    }

    @Override
    public boolean isPermitted() {
        // Both the inherited space checks and ADMINISTER on this space must pass.
        return super.isPermitted() && permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace());
    }

    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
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

    public void setAdhocWorkflowManager(AdhocWorkflowManager adhocWorkflowManager) {
        this.adhocWorkflowManager = adhocWorkflowManager;
    }

    public void setAdhocWorkflowDao(AdhocWorkflowDao adhocWorkflowDao) {
        this.adhocWorkflowDao = adhocWorkflowDao;
    }

    public AdhocWorkflowsLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(@Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }
}
