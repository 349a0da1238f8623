package com.brineren.confluence.dataextractor.queue;

import com.atlassian.core.task.DefaultTaskQueue;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.core.task.TaskQueue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

/**
 * The named task queues of the host ("mail", "content_queue", ...) as the app uses them: a queue
 * that does not exist yet is registered on first use, so a task is never lost for want of a queue.
 */
@Component
public class GaldalinQueueService
{
    private final MultiQueueTaskManager multiQueueTaskManager;

    public GaldalinQueueService(@ComponentImport MultiQueueTaskManager multiQueueTaskManager)
    {
        this.multiQueueTaskManager = multiQueueTaskManager;
    }

    public void addTask(String queueName, Task task)
    {
        if (getTaskQueue(queueName) == null)
        {
            addTaskQueue(queueName);
        }
        multiQueueTaskManager.addTask(queueName, task);
    }

    public TaskQueue getTaskQueue(String queueName)
    {
        return multiQueueTaskManager.getTaskQueue(queueName);
    }

    public synchronized TaskQueue addTaskQueue(String queueName)
    {
        TaskQueue queue = getTaskQueue(queueName);
        if (queue == null)
        {
            queue = new DefaultTaskQueue();
            multiQueueTaskManager.addTaskQueue(queueName, queue);
        }
        return queue;
    }
}
