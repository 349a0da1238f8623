// Stand-in for the host type com.atlassian.confluence.util.longrunning.LongRunningTaskManager: starts tasks in
// the background and finds them again by id.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

public interface LongRunningTaskManager {

    LongRunningTaskId startLongRunningTask(User user, LongRunningTask task);

    LongRunningTask getLongRunningTask(User user, LongRunningTaskId taskId);
}
