/*
 * Adds a new state with the given name, after checking that no state already has that name and
 * that the name passes the state name rules; marked to be blocked in read-only access mode.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

@ReadOnlyAccessBlocked
public class AddStateCommand extends AbstractAdhocWorkflowCommand {

    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        State state = new State(stateName, false);
        workflow.addState(null ,state);
    }

    public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
        // The duplicate check comes first, so a name that is both taken and invalid reports only
        // the duplicate.
        if (workflow.getStatesContainer().getState(stateName) != null) {
            validator.addValidationError("brineren.awp.designer.error.state.name.duplicate", stateName);
        }
        else {
            if (!State.isValidStateName(stateName))
                validator.addValidationError("brineren.awp.designer.error.state.name.invalid", stateName);
        }
    }

    /**
     * No state needs to exist beforehand, since this command creates it.
     */
    public boolean requiresExistingState() {
        return false;
    }

    public boolean requiresExistingTask() {
        return false;
    }
}
