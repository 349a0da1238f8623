package com.brineren.confluence.ipc.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;

import java.util.Arrays;
import java.util.List;

/**
 * Matches pages whose current state is any of the given states (exact, case-sensitive names).
 */
public class MultipleStatesCriterion extends AbstractStateCriterion {

    private final List<String> states;

    public MultipleStatesCriterion(String[] states) {
        this.states = Arrays.asList(states);
    }

    @Override
    protected boolean matches(AbstractPage page, PageState pageState) {
        return states.contains(pageState.getState());
    }
}
