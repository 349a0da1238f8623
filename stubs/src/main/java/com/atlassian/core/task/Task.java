// Stand-in for the host type com.atlassian.core.task.Task: a unit of work put on a task queue.
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
