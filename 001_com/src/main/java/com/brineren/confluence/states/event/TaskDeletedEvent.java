package com.brineren.confluence.states.event;

/**
 * Marker interface that adds nothing to TaskEvent.
 */
public interface TaskDeletedEvent extends TaskEvent {

}
