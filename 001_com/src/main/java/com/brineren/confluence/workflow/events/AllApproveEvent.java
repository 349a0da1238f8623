/*
 * Marker subtype of AllApprovalsEvent implemented by the approve variants.
 */
package com.brineren.confluence.workflow.events;

public interface AllApproveEvent extends AllApprovalsEvent
{

}
