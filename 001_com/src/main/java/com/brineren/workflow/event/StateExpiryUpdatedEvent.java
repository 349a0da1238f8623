package com.brineren.workflow.event;

/**
 * State Expiry Updated Event
 */
public interface StateExpiryUpdatedEvent extends WorkflowEvent {
}
