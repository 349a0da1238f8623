package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.event.StateEvent;
/**
 * All tasks of a state have been completed.
 */
public interface AllTasksCompleteEvent extends StateEvent {

}
