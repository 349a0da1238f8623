/*
 * Removes a named task from a named state; the base class checks that both exist before the
 * removal runs.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

@ReadOnlyAccessBlocked
public class RemoveTaskCommand extends AbstractAdhocWorkflowCommand {
    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        // Neither lookup can return null here, since requiresExistingState and
        // requiresExistingTask both return true and validation must pass first.
        State state = workflow.getStatesContainer().getState(stateName);
        Task task = state.getTask(taskName);
        state.getTasks().remove(task);
    }

    public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
    }

    public boolean requiresExistingState() {
        return true;
    }

    public boolean requiresExistingTask() {
        return true;
    }
}
