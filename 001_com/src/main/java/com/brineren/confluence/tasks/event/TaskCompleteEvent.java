/*
 * A task event for completion that also exposes its TaskCompletion.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.model.TaskCompletion;

public interface TaskCompleteEvent extends TaskEvent, com.brineren.workflow.event.TaskCompleteEvent {
  TaskCompletion getCompletion();
}
