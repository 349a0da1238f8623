/*
 * Common parent of the space workflow parameter events, exposing the affected WorkflowParameter
 * alongside the space event data.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;
import com.brineren.workflow.model.WorkflowParameter;

public interface SpaceWorkflowParameterEvent extends WorkflowSpaceEvent
{
    WorkflowParameter getWorkflowParameter();
}
