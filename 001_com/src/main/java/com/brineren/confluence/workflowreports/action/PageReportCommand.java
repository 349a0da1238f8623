/*
 * Serves as the abstract base for page report actions built on Confluence's command action.
 * createCommand supplies an inner service command that first authorizes the current user against
 * the page, then calls the subclass's doExecuteInternal with it. Through
 * requiresSpaceAdminPermission and requiresEditPermission, subclasses decide what they need beyond
 * view permission. The page is loaded lazily from pageId and cached, and subclasses use the
 * injected protected services directly.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.core.service.AbstractServiceCommand;
import com.atlassian.confluence.core.service.ServiceCommand;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AbstractCommandAction;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.compatibility.readonlymode.AccessModeServiceWrapper;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import org.apache.log4j.Logger;

public abstract class PageReportCommand extends AbstractCommandAction implements PageAware {
    protected static final Logger log = Logger.getLogger(PageReportCommand.class);

    // parameters
    private long pageId;
    private AbstractPage page;


    private PageManager pageManager;
    private PermissionManager permissionManager;
    protected StateAccessor stateAccessor;
    protected ApprovalManager approvalManager;
    protected WorkflowConfigurationManager workflowConfigurationManager;
    protected AccessModeServiceWrapper accessModeServiceWrapper;


    @Override
    protected ServiceCommand createCommand() {
        return new PageReportServiceCommand();
    }

    /**
     * Receives the page from getPage; an exception thrown here is caught by the service command
     * and becomes an action error.
     */
    public abstract void doExecuteInternal(AbstractPage page);

    public abstract boolean requiresEditPermission();

    public abstract boolean requiresSpaceAdminPermission();

    private class PageReportServiceCommand extends AbstractServiceCommand {
        protected void validateInternal(ServiceCommandValidator validator) {
        }

        /**
         * Checks run in a fixed order. A missing page denies, an application administrator is
         * allowed regardless of the page, and lacking VIEW denies. Next, a space-admin requirement
         * decides alone before the edit requirement is consulted, and with neither requirement the
         * user is allowed. For example, a subclass requiring both grants access to a space
         * administrator who lacks EDIT.
         */
        protected boolean isAuthorizedInternal() {
            if (getPage() == null) {
                return false;
            } else if (permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION)) {
                return true;
            } else if (!permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, getPage())) {
                return false;
            }
            if(requiresSpaceAdminPermission()) {
            	return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getPage().getSpace());
            }
            if (requiresEditPermission()) {
            	return canEdit(getAuthenticatedUser(), getPage());
            }
            return true;
        }
        
        protected boolean canEdit(ConfluenceUser user, AbstractPage page) {
        	// The EDIT permission lookup runs through the read-only access exemption wrapper, the
        	// same way NewWorkflowReportAction checks visibility.
        	return accessModeServiceWrapper.withReadOnlyAccessExemption(()->permissionManager.hasPermission(user, Permission.EDIT, page));
        }
        
        protected void executeInternal() {
            try {
                doExecuteInternal(getPage());
            } catch (Exception e) {
                // The failure is reported as the approvalsworkflow.workflow.error message carrying
                // the exception text and is logged with the page, instead of being propagated.
                addActionError("approvalsworkflow.workflow.error", new String[]{e.getMessage()});
                log.error("error on page " + getPage(), e);
            }
        }
    }

    public AbstractPage getPage() {
        // Loads from pageId only while nothing is cached. Once setPage or a first load has set the
        // page, later pageId changes are ignored; a page not found stays null and is looked up
        // again on the next call.
        if (page == null) {
            page = pageManager.getAbstractPage(pageId);
        }
        return page;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public boolean isPageRequired() {
        return true;
    }

    public boolean isLatestVersionRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public void setStateAccessor(StateAccessor stateAccessor) {
        this.stateAccessor = stateAccessor;
    }

    public void setApprovalManager(ApprovalManager approvalManager) {
        this.approvalManager = approvalManager;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setAccessModeServiceWrapper(AccessModeServiceWrapper accessModeServiceWrapper) {
        this.accessModeServiceWrapper = accessModeServiceWrapper;
    }

}
