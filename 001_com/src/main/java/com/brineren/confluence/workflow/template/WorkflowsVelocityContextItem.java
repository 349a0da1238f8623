package com.brineren.confluence.workflow.template;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.WorkflowService;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.Workflow;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * velocity context item to give access to the installed workflows
 */
public class WorkflowsVelocityContextItem
{
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final AdhocWorkflowsLicenseManager licenseManager;
    private final WorkflowService workflowService;
    private final StateService stateService;
    private final WorkflowsFeatureManager workflowsFeatureManager;

    /**
     * The qualifier selects the bean named adhocWorkflowsLicenseManager when more than one bean
     * matches this type.
     */
    public WorkflowsVelocityContextItem(
        PageManager pageManager,
        PermissionManager permissionManager,
        @Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager,
        WorkflowService workflowService,
        StateService stateService,
        WorkflowsFeatureManager workflowsFeatureManager)
    {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.licenseManager = licenseManager;
        this.workflowService = workflowService;
        this.stateService = stateService;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    /**
     * returns the published or the current state of the page
     * 
     * @param pageId
     *     the id of the page to check
     * @param publishedOnly
     *     true to return the published state, false for the current state
     * @return
     *     the state
     */

    public State stateForPage(Long pageId, boolean publishedOnly)
    {
        // Returns null when the page does not exist, the current user cannot view it, or the
        // license check fails. Templates must handle null and cannot tell these cases apart.
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page != null && canView(page) && licenseManager.isLicensed())
        {
            // The view check runs before the license check, so the license is only consulted for
            // pages the user may see.
            return publishedOnly ? stateService.getPublishedState(page) : stateService.getCurrentState(page);
        }
        else
        {
            return null;
        }
    }
    
    public String getPluginKey()
    {
        return workflowsFeatureManager.getPluginKey();
    }
    
    /**
     * returns the state of the latest version of the page
     *
     * @param pageId
     *     the id of the page to check
     * @return
     *     the current state of the page
     */
    public State stateForPage(Long pageId)
    {
        return stateForPage(pageId, false);
    }
    
    /**
     * returns the published or the current state of the page
     *
     * @param pageId
     *     the id of the page to check
     * @param publishedOnly
     *     true to return the published state, false for the current state
     * @return
     *     the state of the page
     */
    public State stateForPage(String pageId, boolean publishedOnly)
    {
        // Long.parseLong throws NumberFormatException for null or non-numeric ids, so a bad id
        // fails instead of returning null.
        return stateForPage(Long.parseLong(pageId), publishedOnly);
    }
    
    /**
     * returns the state of the page
     * 
     * @param pageId
     *     the id of the page
     * @return
     *     the current state of the page
     */
    public State stateForPage(String pageId)
    {
        return stateForPage(Long.parseLong(pageId));
    }

    /**
     * returns the workflow for the page
     * 
     * @param pageId
     *     the id of the page
     * @return
     *     the workflow for the page
     */
    public Workflow workflowForPage(Long pageId)
    {
        // Guarded by the same null-returning view and license checks as stateForPage.
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page != null && canView(page) && licenseManager.isLicensed())
        {
            return workflowService.getWorkflow(page);
        }

        return null;
    }
    
    public Workflow workflowForPage(String pageId)
    {
        return workflowForPage(Long.parseLong(pageId));
    }

    /**
     * returns all active workflows for the page
     *
     * @param pageId
     *     the id of the page
     * @return
     *     the list of active workflows for this page
     */
    public List<Workflow> activeWorkflowsForPage(Long pageId)
    {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page != null && canView(page) && licenseManager.isLicensed())
        {
            return workflowService.getActiveWorkflows(page);
        }

        // Returns null, not an empty list, when access is refused. Callers must check for null
        // before iterating.
        return null;
    }

    public List<Workflow> activeWorkflowsForPage(String pageId) {
        return activeWorkflowsForPage(Long.parseLong(pageId));
    }

    private boolean canView(AbstractPage page)
    {
        // Checks against the user bound to the current thread, so the result depends on which
        // request is rendering.
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
    }

    public WorkflowsFeatureManager getFeatureManager()
    {
        return workflowsFeatureManager;
    }
}
