/*
 * Workflow exception for a task action the user may not perform; the task REST endpoints that
 * catch it answer 403 Forbidden.
 */
package com.brineren.confluence.adhoctasks;

import com.brineren.confluence.workflow.WorkflowException;

public class TaskPermissionException extends WorkflowException {
    public TaskPermissionException() {

    }

    public TaskPermissionException(String messages) {
        super(messages);
    }
}
