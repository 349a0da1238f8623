/*
 * Shows a web item only in a space context whose key the workflow search service reports as having
 * tasks.
 */
package com.brineren.confluence.workflow.actions.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.brineren.confluence.workflow.service.WorkflowSearchService;

public class SpaceHasTasksCondition extends BaseConfluenceCondition
{
    private final WorkflowSearchService workflowSearchService;

    public SpaceHasTasksCondition(WorkflowSearchService workflowSearchService)
    {
        this.workflowSearchService = workflowSearchService;
    }

    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext)
    {
        // Without a space in the context the item is hidden and the search service is never
        // called.
        if (webInterfaceContext.getSpace()==null) return false;

        return workflowSearchService.hasTasks(webInterfaceContext.getSpace().getKey());
    }
}
