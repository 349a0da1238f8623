package com.brineren.confluence.workflow;

/**
 * Internal workflow exception; a public API WorkflowException, so the services can pass it on.
 */
public class WorkflowException extends com.brineren.workflow.WorkflowException {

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
