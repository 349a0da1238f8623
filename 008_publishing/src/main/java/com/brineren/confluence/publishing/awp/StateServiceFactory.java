/*
 * Looks up the workflow StateService through OptionalService and wraps it. Each get() call returns
 * a new holder.
 */
package com.brineren.confluence.publishing.awp;

import com.brineren.confluence.ipc.OptionalService;
import com.brineren.workflow.StateService;

public class StateServiceFactory extends OptionalService<StateService> {

    public StateServiceFactory() {
        super(StateService.class);
    }

    public StateServiceHolder get() {
        final StateService stateService = getService();
        return new StateServiceHolder(stateService);
    }
}
