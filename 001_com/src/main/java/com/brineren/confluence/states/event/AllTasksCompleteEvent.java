package com.brineren.confluence.states.event;

/**
 * All tasks of a state have been completed.
 */
public interface AllTasksCompleteEvent extends StateEvent {

}
