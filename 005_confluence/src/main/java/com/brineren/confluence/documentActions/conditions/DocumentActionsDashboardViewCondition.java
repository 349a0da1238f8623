/*
 * Web-interface condition whose visibility depends only on the document actions dashboard flag in
 * the workflow configuration. The passed context is ignored, so the answer is the same for every
 * page and user.
 */
package com.brineren.confluence.documentActions.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

public class DocumentActionsDashboardViewCondition extends BaseConfluenceCondition
{
    private final WorkflowConfigurationManager workflowConfigurationManager;

    public DocumentActionsDashboardViewCondition(WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    @Override
    protected boolean shouldDisplay(final WebInterfaceContext context)
    {
        // Queried on each evaluation rather than stored in this class.
        return workflowConfigurationManager.isDocumentActionsDashboardEnabled();
    }
}
