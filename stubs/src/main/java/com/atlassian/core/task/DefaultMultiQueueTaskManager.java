// Stand-in for the host service multiQueueTaskManager (com.atlassian.core.task.MultiQueueTaskManager):
// named in-memory queues; the host's own "mail" queue exists from the start.
package com.atlassian.core.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"multiQueueTaskManager", "taskManager"})
public class DefaultMultiQueueTaskManager implements MultiQueueTaskManager {
    private final Map<String, TaskQueue> queues = new ConcurrentHashMap<>();

    public DefaultMultiQueueTaskManager() {
        queues.put("mail", new DefaultTaskQueue());
    }

    @Override
    public void addTaskQueue(String name, TaskQueue queue) {
        queues.put(name, queue);
    }

    @Override
    public TaskQueue getTaskQueue(String name) {
        return queues.get(name);
    }

    @Override
    public void addTask(String queueName, Task task) {
        TaskQueue queue = queues.get(queueName);
        if (queue == null) {
            throw new IllegalArgumentException("No task queue " + queueName);
        }
        queue.addTask(task);
    }

    @Override
    public void flush(String queueName) {
        TaskQueue queue = queues.get(queueName);
        if (queue != null) {
            queue.flush();
        }
    }
}
