/*
 * Reads a page's published workflow state through a StateService. The service is fetched via the
 * stateServiceAccessor bean on every call. When the accessor holds no service, getStateService
 * returns null, and both public methods treat that as the workflow service being absent.
 */
package com.brineren.confluence.publishing.utils;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.publishing.awp.StateServiceAccessor;
import com.brineren.confluence.publishing.awp.StateServiceHolder;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

import org.springframework.context.ApplicationContext;

public class WorkflowsStateDelegate {

    private final ApplicationContext context;

    public WorkflowsStateDelegate(final ApplicationContext context) {
        this.context = context;
    }

    private StateService getStateService() {
        StateServiceAccessor stateServiceAccessor = context.getBean("stateServiceAccessor", StateServiceAccessor.class);
        final StateServiceHolder stateService = stateServiceAccessor.getStateService();
        return (stateService != null)?(StateService) stateService.getStateService():null;
    }

    public State obtainWorkflowsState(final AbstractPage source) {
        // The service and the published state are each looked up again for the return value. Null
        // is returned when either lookup gives null.
        if(getStateService()!=null && getStateService().getPublishedState(source) != null) {
            return getStateService().getPublishedState(source);
        } else {
            return null;
        }
    }

    public boolean isComalaWorkFlowsInstalled() {
        return getStateService() != null;
    }

}
