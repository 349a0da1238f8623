/*
 * Produces workflow adoption figures by setting counts from the workflow search service beside
 * totals taken from Confluence's SpaceManager. The "active" page and space counts are passed
 * straight through from the search service, and the totals are computed from the space list. Both
 * services are protected so that subclasses can reuse them.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.workflow.service.WorkflowSearchService;

import java.util.List;

public class CommonAnalyticsManager {
    protected final WorkflowSearchService workflowSearchService;
    protected final SpaceManager spaceManager;

    public CommonAnalyticsManager(WorkflowSearchService workflowSearchService, SpaceManager spaceManager) {
        this.workflowSearchService = workflowSearchService;
        this.spaceManager = spaceManager;
    }

    public long getActivePages() {
        return workflowSearchService.getNumberOfPagesWithWorkflow();
    }

    /**
     * Adds findPageTotal for each space returned by getAllSpaces, so it makes one call per space.
     * With no spaces the result is 0.
     */
    public long getTotalPages() {
        long count = 0;

        final List<Space> spaces = spaceManager.getAllSpaces();
        for (Space space : spaces) {
            final long pages = spaceManager.findPageTotal(space);
            count += pages;
        }
        return count;
    }

    public long getActiveSpaces() {
        return workflowSearchService.getNumberOfSpacesWithWorkflow();
    }

    public long getTotalSpaces() {
        final List<Space> spaces = spaceManager.getAllSpaces();
        return spaces.size();
    }
}
