// Stand-in for the host type com.atlassian.core.task.TaskQueue: tasks waiting to be run by a flush.
package com.atlassian.core.task;

public interface TaskQueue {
    void addTask(Task task);

    void flush();

    boolean isFlushing();

    int size();
}
