/*
 * Matches when the page has a recorded state that the page's workflow states container does not
 * know. A page with no state never matches. The condition is never negated and adds no macro
 * parameters.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

/**
 * Matches if the page is in a state not contained in the page workflow
 */
public class PageInInvalidStateCondition extends Condition
{

    public PageInInvalidStateCondition()
    {
        super (false);
    }

    public void addMacroParameters(SerializableMacro macro)
    {

    }

    protected boolean evaluateBinary (ValueStore valueStore)
        throws WorkflowException
    {
        PageState state = valueStore.getPageState();
        // The null check comes first, so a missing state returns false before the container is
        // consulted.
        return state != null && valueStore.getPageWorkflows().getStatesContainer().getState(state) == null;
    }

    public String toString(ValueStore valueStore)
    {
        return "page in invalid state";
    }
}
