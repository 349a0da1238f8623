/*
 * Workflow event that adds a second State accessor, getPreviousEvent.
 */
package com.brineren.workflow.event;

import com.brineren.workflow.model.State;

/**
 * State Change Event
 */
public interface StateChangeEvent extends WorkflowEvent {
    State getPreviousEvent();
}
