/*
 * Stores the session copy of a space's production workflow under its name, only when the
 * production flag is set; marked to be blocked in read-only access mode.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

@ReadOnlyAccessBlocked
public class SaveProductionWorkflowCommand extends AbstractAdhocWorkflowCommand {


    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        // Without the flag the workflow was not looked up as a production workflow, so saving it
        // as one is refused with a workflow error.
        if (!isProduction()) {
            throw new WorkflowException("Not matching workflow. This command requires a production workflow");
        }
        workflowContainerManager.saveProductionWorkflow(getSpaceKey(), workflow, workflowName);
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
