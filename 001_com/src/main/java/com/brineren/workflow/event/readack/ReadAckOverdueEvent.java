/*
 * Marker subtype of ReadAckEvent with no members of its own.
 */
package com.brineren.workflow.event.readack;

public interface ReadAckOverdueEvent extends ReadAckEvent
{

}
