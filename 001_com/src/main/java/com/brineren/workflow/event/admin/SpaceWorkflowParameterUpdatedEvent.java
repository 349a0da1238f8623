/*
 * Marker subtype of SpaceWorkflowParameterEvent; listeners read the parameter through
 * getWorkflowParameter.
 */
package com.brineren.workflow.event.admin;

public interface SpaceWorkflowParameterUpdatedEvent extends SpaceWorkflowParameterEvent
{

}
