/*
 * Marker subtype of AllApprovalsEvent implemented by the reject variants.
 */
package com.brineren.confluence.workflow.events;

public interface AllRejectEvent extends AllApprovalsEvent
{

}
