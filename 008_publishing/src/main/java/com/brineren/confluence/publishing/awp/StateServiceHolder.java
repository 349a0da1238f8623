/*
 * Wraps a StateService and hands it out typed as Object, so callers need not compile against that
 * type.
 */
package com.brineren.confluence.publishing.awp;

import com.brineren.workflow.StateService;

public class StateServiceHolder {

    private final StateService stateService;

    public StateServiceHolder(StateService stateService) {
        this.stateService = stateService;
    }

    public Object getStateService() {
        return stateService;
    }
}
