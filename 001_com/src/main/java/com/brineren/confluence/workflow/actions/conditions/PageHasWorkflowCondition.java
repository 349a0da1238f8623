/*
 * Web condition that shows an item when the workflow accessor reports workflows or approvals for
 * the page found under the "page" key of the context map.
 */
package com.brineren.confluence.workflow.actions.conditions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.brineren.confluence.workflow.WorkflowAccessor;

import java.util.Map;

/**
 * Displays when the page has workflows or approvals.
 */
public class PageHasWorkflowCondition implements Condition
{

    private final WorkflowAccessor workflowAccessor;

    public PageHasWorkflowCondition(WorkflowAccessor workflowAccessor)
    {
        this.workflowAccessor = workflowAccessor;
    }

    /**
     * Reads no parameters from the module descriptor.
     */
    public void init(Map<String, String> params) throws PluginParseException
    {
    }

    public boolean shouldDisplay(Map<String, Object> context)
    {
        // The cast throws if the value stored under "page" is not an AbstractPage; a missing key
        // passes null to the accessor.
        AbstractPage page = (AbstractPage) context.get("page");
        return workflowAccessor.hasWorkflowsOrApprovals(page);
    }
}
