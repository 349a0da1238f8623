package com.brineren.workflow.event.admin;

/**
 * Global audit history cleared event
 *
 */
public interface GlobalAuditHistoryClearedEvent {
}
