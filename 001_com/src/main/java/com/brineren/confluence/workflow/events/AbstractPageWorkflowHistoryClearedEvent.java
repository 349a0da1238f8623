/*
 * Marker subtype adding no members, so listeners can match this event by type.
 */
package com.brineren.confluence.workflow.events;

public interface AbstractPageWorkflowHistoryClearedEvent extends AbstractPageWorkflowEvent
{

}
