package com.brineren.workflow;

/**
 * Checked exception of the public workflow API: thrown when a workflow operation cannot be done.
 */
public class WorkflowException extends Exception {

    public WorkflowException() {
        super();
    }

    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(String message, Throwable cause) {
        super(message, cause);
    }

    public WorkflowException(Throwable cause) {
        super(cause);
    }
}
