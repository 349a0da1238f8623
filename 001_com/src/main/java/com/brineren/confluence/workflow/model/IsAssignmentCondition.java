/*
 * Looks at the event in the value store and is true only for a state transition whose state has a
 * last assignment recorded.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

/**
 * Evaluates if the current state transition is an assignment
 */
public class IsAssignmentCondition extends BooleanCondition
{

    public IsAssignmentCondition(boolean not, String value) {
        super(not, value);
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        // Serialized as a boolean that is false when the condition is negated.
        macro.addParameter("isassignment", !not);
    }

    @Override
    protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException {
        // Any other event type, including a missing event, evaluates to false.
        if (valueStore.getEvent() instanceof StateTransitionEvent) {
            StateTransitionEvent stateTransitionEvent = (StateTransitionEvent) valueStore.getEvent();
            return stateTransitionEvent.getState().getLastAssignment() != null;
        } else {
            return false;
        }
    }

    public String toString(ValueStore valueStore) {
        return "State transition is assigment";
    }
}
