/*
 * Read-ack event that also exposes a timestamp as a boxed Long, not a primitive.
 */
package com.brineren.workflow.event.readack;

public interface ReadAckCompletedEvent extends ReadAckEvent
{
    Long getAckTimestamp();
}
