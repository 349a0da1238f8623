/*
 * Matches a page only when the name of its latest state equals, by equals, the name given at
 * construction.
 */
package com.brineren.confluence.ipc.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;

public class SingleStateCriterion extends AbstractStateCriterion {
    private String state;

    public SingleStateCriterion(String state) {
        this.state = state;
    }

    @Override
    protected boolean matches(AbstractPage page, PageState pageState) {
        return pageState.getState().equals(state);
    }
}
