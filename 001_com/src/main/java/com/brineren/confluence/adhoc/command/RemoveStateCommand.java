/*
 * Removes an existing state from the workflow by name.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

@ReadOnlyAccessBlocked
public class RemoveStateCommand extends AbstractAdhocWorkflowCommand {

    /**
     * The state is known to exist, because requiresExistingState makes the base class reject
     * unknown names before this runs.
     */
    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        workflow.removeState(stateName);
    }

    /**
     * No further checks: the existence check is the only precondition.
     */
    public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
    }

    public boolean requiresExistingTask() {
        return false;
    }

    public boolean requiresExistingState() {
        return true;
    }
}
