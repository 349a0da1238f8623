package com.brineren.workflow.event.admin;

import com.brineren.workflow.event.WorkflowSpaceEvent;

/**
 * Space audit history cleared event
 *
 */
public interface SpaceAuditHistoryClearedEvent extends WorkflowSpaceEvent {
}
