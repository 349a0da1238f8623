package com.brineren.workflow.event;

import com.brineren.workflow.model.Assignment;

/**
 * Assignment Event Base Interface
 */
public interface AssignmentEvent {
    /**
     * Not itself a WorkflowEvent; subtypes combine it with WorkflowEvent.
     */
    Assignment getAssignment() ;
}
