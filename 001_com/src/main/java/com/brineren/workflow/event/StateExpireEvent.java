package com.brineren.workflow.event;

/**
 * State Expire Event
 */
public interface StateExpireEvent extends WorkflowEvent {
}
