package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.tasks.model.Assignable;

/**
 * Raised when an assignment is made; pairs the assigned item with the assignment record.
 */
public interface AssignEvent {
    /**
     * This can be a state that was assigned to a user or a task with an assignee.
     * 
     * @return Assigned state or owning task.
     */
    public Assignable getAssignable();
    
    /**
     * 
     * @return Assignment made for the given assignable.
     */
    public Assignment getAssignment();
}
