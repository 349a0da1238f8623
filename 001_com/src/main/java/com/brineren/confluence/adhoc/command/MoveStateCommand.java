/*
 * Moves an existing state to a new index in the state list, then puts the states back into the
 * state slots of the ordered element list, after checking that the index lies inside the current
 * list.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.Iterator;

@ReadOnlyAccessBlocked
public class MoveStateCommand extends AbstractAdhocWorkflowCommand {

    private int position;


    public void doWithWorkflow(Workflow workflow) throws WorkflowException {
        State state = workflow.getStatesContainer().getState(stateName);
        // After removal the list is one shorter, so the last index can no longer be inserted at:
        // with three states and position 2, the size is 2 after removal and the state is appended.
        workflow.getStatesContainer().getStates().remove(state);
        if (position < workflow.getStatesContainer().size()) {
            workflow.getStatesContainer().getStates().add(position, state);
        }
        else {
            workflow.getStatesContainer().getStates().add(state);
        }
        // The markup is written from the ordered element list: its state places take the new order.
        Iterator<State> states = workflow.getStatesContainer().getStates().iterator();
        workflow.getOrderedElementList().replaceAll(element -> element instanceof State ? states.next() : element);
    }

    public void validateWorkflow(ServiceCommandValidator validator, Workflow workflow) {
        // Allowed range is 0 to size minus one, counted before the move.
        if (position < 0 || position > workflow.getStatesContainer().size() - 1) {
            validator.addValidationError("brineren.awp.designer.error.state.position", position);
        }
    }

    public boolean requiresExistingState() {
        return true;
    }

    public boolean requiresExistingTask() {
        return false;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
