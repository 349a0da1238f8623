/*
 * Launches the read-confirmation migration task through Confluence's long-running task manager,
 * owned by the user named in the current thread's authentication, and returns the id the manager
 * assigns. The same injected task instance is handed over on every launch.
 */
package com.brineren.confluence.upgrade.readConfirmation.migration;

import com.atlassian.confluence.internal.longrunning.LongRunningTaskManagerInternal;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link ReadConfirmationDataMigration} that launches the
 * {@link ReadConfirmationDataMigrationLongRunnigTask}
 */
public class DefaultReadConformationDataMigration implements ReadConfirmationDataMigration {
    private static final Logger log = LoggerFactory.getLogger(DefaultReadConformationDataMigration.class);

    private final ReadConfirmationDataMigrationLongRunnigTask readConfirmationDataMigrationLongRunnigTask;
    private final LongRunningTaskManagerInternal longRunningTaskManager;
    private final UserAccessor userAccessor;

    public DefaultReadConformationDataMigration(
            ReadConfirmationDataMigrationLongRunnigTask readConfirmationDataMigrationLongRunnigTask,
            LongRunningTaskManagerInternal longRunningTaskManager, UserAccessor userAccessor) {
        this.readConfirmationDataMigrationLongRunnigTask = readConfirmationDataMigrationLongRunnigTask;
        this.longRunningTaskManager = longRunningTaskManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public LongRunningTaskId launchMigrationTask() {
        LongRunningTaskId taskId = null;
        // The owner is looked up by name from the thread-local username rather than taken from the
        // thread-local user object.
        ConfluenceUser user = userAccessor.getUserByName(AuthenticatedUserThreadLocal.getUsername());
        try {
            // Any exception from starting the task is logged and swallowed, so a failed launch
            // returns null and callers must check the id.
            taskId = longRunningTaskManager.startLongRunningTask(user, readConfirmationDataMigrationLongRunnigTask);
        } catch (Exception e) {
            log.error("Exception Running MigrationForRead task", e);
        }
        return taskId;
    }
}
