/*
 * Filters content by its latest workflow state. matches rejects anything that is not an
 * AbstractPage or has no latest state, and passes the rest, with that state, to a test in the
 * subclass. The collaborators are static fields set through static setters, so every instance
 * shares them, and they must be set before any match runs.
 */
package com.brineren.confluence.ipc.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;

import org.randombits.confluence.filtering.criteria.Criterion;

/**
 * Abstract state criterion
 *
 */
public abstract class AbstractStateCriterion implements Criterion {

    /**
     * Shared by every criterion instance; matches uses it directly, so setStateAccessor must be
     * called before the first match.
     */
    protected static StateAccessor stateAccessor;
    protected static InternalWorkflowParameterManager workflowParameterManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(Object page) {
        if (!(page instanceof AbstractPage))
            return false;
        PageState state = stateAccessor.getLatestState((AbstractPage) page);
        // The short-circuit means subclasses never receive a null state.
        return state != null && matches((AbstractPage) page, state);

    }

    protected abstract boolean matches(AbstractPage page, PageState state);

    public static void setStateAccessor(StateAccessor stateAccessor) {
        AbstractStateCriterion.stateAccessor = stateAccessor;
    }

    public static void setWorkflowParameterManager(
            InternalWorkflowParameterManager workflowParameterManager) {
        AbstractStateCriterion.workflowParameterManager = workflowParameterManager;
    }
}
