/*
 * Space-level action that starts background tasks to fill data-extractor content properties, and
 * exposes the task id so progress can be polled. One entry populates the current space and
 * publishes a space-populated event. Another entry, open only to application administrators, looks
 * for pages across the instance that are not yet populated. Either launcher stores the task id in
 * a field that getTaskId reads back.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowPropertiesPopulatedEventImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopulateDataExtractorPropertiesAction extends AbstractSpaceAction implements SpaceAware {
    private final static Logger log = LoggerFactory.getLogger(PopulateDataExtractorPropertiesAction.class);
    private LongRunningTaskId longRunningTaskId;
    private DataExtractorManager dataExtractorManager;
    private EventPublisher eventPublisher;

    public String viewDataExtractor() {
        return "success";
    }

    @ReadOnlyAccessBlocked
    public String populateWorkflowsContentProperties() {
        // The event is published as soon as the launch call returns, so listeners may receive it
        // before the task has finished.
        longRunningTaskId =  dataExtractorManager.launchPopulatorTaskForSpace(getSpace());

        // Send event
        SpaceWorkflowPropertiesPopulatedEventImpl event = new SpaceWorkflowPropertiesPopulatedEventImpl(getSpace());
        eventPublisher.publish(event);

        return "success";
    }

    public String searchForNotPopulatedPagesForm() {
        return "success";
    }

    @ReadOnlyAccessBlocked
    public String searchForNotPopulatedPages() {
        // isPermitted also admits space administrators, so this check narrows the instance-wide
        // search to global administrators. Anyone else gets the error result and no task is
        // launched.
        if (!isConfluenceAdministrator()) {
            return "error";
        }
        longRunningTaskId =  dataExtractorManager.launchPopulatorTaskForNotPopulatedPages();
        return "success";
    }

    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    @Override
    public boolean isSpaceRequired() {
        // A space key is optional, so the instance-wide entry can be reached without one.
        return false;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        // A global administrator passes without space rights, and the parent check adds the view
        // requirement switched on above.
        return super.isPermitted() && (isConfluenceAdministrator() || permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace()));
    }

    public String getTaskId() {
        // Valid only after a launcher has run on this action instance; otherwise the field is
        // still null.
        return longRunningTaskId.toString();
    }

    public void setDataExtractorManager(DataExtractorManager dataExtractorManager) {
        this.dataExtractorManager = dataExtractorManager;
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }
}
