/*
 * Event for a changed space workflow configuration, exposing the new and the previous settings as
 * string maps.
 */
package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

import java.util.Map;

public interface SpaceWorkflowConfigurationUpdatedEvent extends WorkflowSpaceEvent
{
    Map<String, String> getSpaceConfig();

    Map<String, String> getOldSpaceConfig();
}
