package com.brineren.confluence.workflow;

import com.brineren.confluence.states.model.StateSelection;

/**
 * Builds the state choices offered for a page's workflows.
 */
public interface StateSelectionManager
{

    /**
     * @return the StateSelection for the given page workflows
     */
    public StateSelection getStatesSelection(PageWorkflows pageWorkflows, boolean adminOverride);
}
