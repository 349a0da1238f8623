/*
 * Stores the session copy of a space workflow template under its name, refusing when a page is
 * found or the production flag is set.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

public class SaveGlobalWorkflowCommand extends AbstractAdhocWorkflowCommand {


    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        // The check sits here rather than in validation, so a mismatch comes back as a workflow
        // error message and is also logged.
        if (getPage() != null || isProduction()) {
            throw new WorkflowException("Not matching workflow. This command requires a global workflow");
        }
        workflowContainerManager.saveWorkflowTemplate(getSpaceKey(), workflow, false, workflowName);
    }

    public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
    }

    public boolean requiresExistingState() {
        return false;
    }

    public boolean requiresExistingTask() {
        return false;
    }
}
