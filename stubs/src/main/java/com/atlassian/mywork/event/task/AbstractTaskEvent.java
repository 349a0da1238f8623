// Stand-in for the host type com.atlassian.mywork.event.task.AbstractTaskEvent: an event about a My Work task.
package com.atlassian.mywork.event.task;

import com.atlassian.mywork.model.Task;

public abstract class AbstractTaskEvent {

    private final Task task;

    protected AbstractTaskEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
