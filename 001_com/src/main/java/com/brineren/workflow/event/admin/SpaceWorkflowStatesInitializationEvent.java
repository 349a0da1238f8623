/*
 * Space event carrying a state string and a flag for whether the current state is overridden.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowStatesInitializationEvent extends WorkflowSpaceEvent
{

    String getState();

    boolean isOverrideCurrentState();

}
