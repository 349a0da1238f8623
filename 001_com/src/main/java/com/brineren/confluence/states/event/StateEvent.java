package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.event.WorkflowEvent;

/**
 *	A StateEvent is an adaption of an ConfluenceEvent. It holds a PageState.
 */
public interface StateEvent extends WorkflowEvent {
    /**
     * 
     * @return PageState this event occured on.
     */
    public PageState getState();
}
