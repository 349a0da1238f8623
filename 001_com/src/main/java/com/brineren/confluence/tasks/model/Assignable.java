package com.brineren.confluence.tasks.model;

import com.brineren.confluence.states.model.Assignment;

/**
 * An activity (a state or a task) that can be assigned to users.
 */
public interface Assignable
{
    /**
     * Adds the assignment after aligning its due date.
     */
    void assign(Assignment assignment);

    /**
     * Adds the assignment as it is, e.g. when it is read back from storage.
     */
    void addAssignment(Assignment assignment);
}
