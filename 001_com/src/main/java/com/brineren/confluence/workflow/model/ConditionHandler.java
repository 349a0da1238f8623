package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.WorkflowException;

/**
 * This interface provides a mechanism for handling a
 * {@link Condition} instance
 */
public interface ConditionHandler {
    /**
     * This method handles the given <code>condition</code>
     *
     * @param condition the {@link  Condition} instance
     * @throws WorkflowException if an exception occurs during the handling of the condition
     */
    void handle(Condition condition) throws WorkflowException;
}
