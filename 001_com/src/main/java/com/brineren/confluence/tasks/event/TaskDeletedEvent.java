/*
 * Marker type for task deletion events; it adds nothing to TaskEvent.
 */
package com.brineren.confluence.tasks.event;

public interface TaskDeletedEvent extends TaskEvent {

}
