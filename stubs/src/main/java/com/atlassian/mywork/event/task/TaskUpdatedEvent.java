// Stand-in for the host type com.atlassian.mywork.event.task.TaskUpdatedEvent: a user changed a My Work task
// (e.g. ticked it done); carries the task before and after.
package com.atlassian.mywork.event.task;

import com.atlassian.mywork.model.Status;
import com.atlassian.mywork.model.Task;

public class TaskUpdatedEvent extends AbstractTaskEvent {

    private final Task oldTask;

    public TaskUpdatedEvent(Task task, Task oldTask) {
        super(task);
        this.oldTask = oldTask;
    }

    public Task getOldTask() {
        return oldTask;
    }

    public Status getStatus() {
        return getTask().getStatus();
    }

    public Status getOldStatus() {
        return oldTask.getStatus();
    }
}
