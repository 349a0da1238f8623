// Stand-in for the host type com.atlassian.core.task.DefaultTaskQueue: an in-memory queue; a flush
// runs the queued tasks in order, and a task that fails is logged and dropped.
package com.atlassian.core.task;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTaskQueue implements TaskQueue {
    private static final Logger log = LoggerFactory.getLogger(DefaultTaskQueue.class);

    private final List<Task> tasks = new ArrayList<>();
    private volatile boolean flushing;

    @Override
    public synchronized void addTask(Task task) {
        tasks.add(task);
    }

    @Override
    public void flush() {
        flushing = true;
        try {
            while (true) {
                Task task;
                synchronized (this) {
                    if (tasks.isEmpty()) {
                        return;
                    }
                    task = tasks.remove(0);
                }
                try {
                    task.execute();
                } catch (Exception e) {
                    log.error("Task failed: " + task, e);
                }
            }
        } finally {
            flushing = false;
        }
    }

    @Override
    public boolean isFlushing() {
        return flushing;
    }

    @Override
    public synchronized int size() {
        return tasks.size();
    }
}
