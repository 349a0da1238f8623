// Stand-in for the host's long running task manager (behind LongRunningTaskManager): runs each task on a thread
// of its own, as the starting user, and keeps it by id.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"longRunningTaskManager"})
public class DefaultLongRunningTaskManager implements LongRunningTaskManager {

    private final Map<LongRunningTaskId, LongRunningTask> tasks = new ConcurrentHashMap<>();

    @Override
    public LongRunningTaskId startLongRunningTask(User user, LongRunningTask task) {
        LongRunningTaskId id = LongRunningTaskId.newInstance();
        tasks.put(id, task);
        Thread thread = new Thread(() -> {
            AuthenticatedUserThreadLocal.set(user instanceof ConfluenceUser ? (ConfluenceUser) user : null);
            try {
                task.run();
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }, "long-running-task-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    @Override
    public LongRunningTask getLongRunningTask(User user, LongRunningTaskId taskId) {
        return taskId == null ? null : tasks.get(taskId);
    }
}
