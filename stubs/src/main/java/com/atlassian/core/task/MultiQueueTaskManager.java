// Stand-in for the host type com.atlassian.core.task.MultiQueueTaskManager: named task queues.
package com.atlassian.core.task;

public interface MultiQueueTaskManager {
    void addTaskQueue(String name, TaskQueue queue);

    TaskQueue getTaskQueue(String name);

    void addTask(String queueName, Task task);

    void flush(String queueName);
}
