/*
 * Starts background jobs that fill in workflow content properties used for reports, either for the
 * current space or for every page still missing them. Each launch method stores the task id
 * returned by the data extractor manager for getTaskId. The space launch also publishes a
 * populated-properties event. A space is optional for this action, and the all-pages launch
 * additionally needs application administrator permission.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowPropertiesPopulatedEventImpl;

public class ReportDataPopulationAction extends AbstractSpaceAction implements SpaceAware
{

    private LongRunningTaskId longRunningTaskId;

    private DataExtractorManager dataExtractorManager;

    @ComponentImport
    private EventPublisher eventPublisher;

    public String reportDataPopulation() {
        return SUCCESS;
    }

    /**
     * Blocked in read-only mode. The event is published right after the task is launched, not when
     * it completes.
     */
    @ReadOnlyAccessBlocked
    public String populateWorkflowsContentProperties() {
         longRunningTaskId = dataExtractorManager.launchPopulatorTaskForSpace(space);
        // fire an event to track the content properties population
        SpaceWorkflowPropertiesPopulatedEventImpl event = new SpaceWorkflowPropertiesPopulatedEventImpl(space);
        eventPublisher.publish(event);
        return SUCCESS;
    }

    public String searchForNotPopulatedPagesForm() {
        return SUCCESS;
    }

    /**
     * The action-level permission also allows space administrators, so this extra check limits the
     * all-pages launch to application administrators. When it fails, ERROR is returned and no task
     * starts.
     */
    @ReadOnlyAccessBlocked
    public String searchForNotPopulatedPages() {
        // Not tied to the current space; this launch works across pages without populated
        // properties, so application administer permission is required.
        if (!isConfluenceAdministrator()) {
            return ERROR;
        }
        longRunningTaskId = dataExtractorManager.launchPopulatorTaskForNotPopulatedPages();
        return SUCCESS;
    }

    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

    /**
     * A space is not required, so the all-pages launch can be used without one.
     */
    @Override
    public boolean isSpaceRequired() {
        return false;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    /**
     * Passes for application administrators, or for users who administer the action's space, on
     * top of the base space-action checks.
     */
    @Override
    public boolean isPermitted() {
        return super.isPermitted()
                && (isConfluenceAdministrator()
                    || permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space));
    }

    /**
     * Only has a value after one of the launch methods has stored a task id in this request.
     */
    public String getTaskId() {
        return longRunningTaskId.toString();
    }

    public void setDataExtractorManager(DataExtractorManager dataExtractorManager) {
        this.dataExtractorManager = dataExtractorManager;
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }
}
