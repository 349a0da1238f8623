/*
 * Standalone event type exposing new and old configuration as string maps; it extends nothing.
 */
package com.brineren.workflow.event.admin;

import java.util.Map;

public interface WorkflowAdvancedConfigurationUpdatedEvent
{
    Map<String, String> getConfig();

    Map<String, String> getOldConfig();
}
