package com.brineren.confluence.workflow.audit.events;

import com.brineren.workflow.event.admin.GlobalAuditHistoryClearedEvent;

/**
 * An event fired that happens in the global area.
 */
public class GlobalAuditHistoryCleardImpl implements GlobalAuditHistoryClearedEvent{}
