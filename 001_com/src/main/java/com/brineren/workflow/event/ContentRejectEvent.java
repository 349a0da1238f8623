/*
 * Workflow event that also carries a Rejection record.
 */
package com.brineren.workflow.event;

import com.brineren.workflow.model.Rejection;

/**
 * ContentRejectEvent Interface
 */
public interface ContentRejectEvent extends WorkflowEvent {
    Rejection getRejection ();
}
