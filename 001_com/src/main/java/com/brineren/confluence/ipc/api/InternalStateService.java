package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.StateService;

/**
 * The state service as the app itself uses it: the states come back as the app's own PageState,
 * and the state that led to the last published state can be asked for.
 */
public interface InternalStateService extends StateService
{
    @Override
    PageState getCurrentState(ContentEntityObject content);

    @Override
    PageState getPublishedState(ContentEntityObject content);

    /**
     * The state the page was in right before its latest published state, with the approvals and
     * rejections given in it; null when the page was never published.
     */
    PageState getStateBeforePublishedState(ContentEntityObject content);
}
