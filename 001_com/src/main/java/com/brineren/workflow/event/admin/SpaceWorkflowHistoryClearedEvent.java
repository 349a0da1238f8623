/*
 * Marker type with no members, extending only WorkflowSpaceEvent, so it carries no workflow.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

public interface SpaceWorkflowHistoryClearedEvent extends WorkflowSpaceEvent
{

}
