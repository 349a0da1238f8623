/*
 * Starts the read confirmation migration as a Confluence long-running task for the current user.
 * The single injected task instance is handed to the task manager, which runs it in the background
 * and returns an id for tracking its progress.
 */
package com.brineren.confluence.upgrade.readConfirmation.migration;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReadConformationDataMigration implements ReadConfirmationDataMigration {
    private static final Logger log = LoggerFactory.getLogger(DefaultReadConformationDataMigration.class);

    private final ReadConfirmationDataMigrationLongRunningTask readConfirmationDataMigrationLongRunnigTask;
    private final LongRunningTaskManager longRunningTaskManager;
    private final UserAccessor userAccessor;

    public DefaultReadConformationDataMigration(ReadConfirmationDataMigrationLongRunningTask readConfirmationDataMigrationLongRunnigTask, LongRunningTaskManager longRunningTaskManager, UserAccessor userAccessor) {
        this.readConfirmationDataMigrationLongRunnigTask = readConfirmationDataMigrationLongRunnigTask;
        this.longRunningTaskManager = longRunningTaskManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public LongRunningTaskId  launchMigrationTask() {
        // Stays null if starting the task throws. Callers then get null instead of an exception
        // and must check for it before using the id.
        LongRunningTaskId taskId = null;

        // The task is started as the user whose name is bound to the current thread.
        ConfluenceUser user = userAccessor.getUserByName(AuthenticatedUserThreadLocal.getUsername());
        try {
            // Any exception here is logged and swallowed, so the method returns null instead of
            // throwing.
            taskId = longRunningTaskManager.startLongRunningTask(user, readConfirmationDataMigrationLongRunnigTask);
        } catch (Exception ex) {
            log.error("Exception Running MigrationForRead task", ex);
        }
        return taskId;
    }
}
