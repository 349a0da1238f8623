/*
 * Mixin through which change events expose the Workflow they concern.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.model.Workflow;

public interface WorkflowChangeEvent
{
    Workflow getWorkflow();
}
