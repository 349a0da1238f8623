/*
 * Converts between stored upgrade task records and UpgradeTask models. Reading copies the stored
 * fields, then, for tasks that are neither successful nor not run and that have a task id, asks
 * the long-running task manager, as the current thread's user, for live progress. While an upgrade
 * or revert is in progress it also takes the phase. Failed tasks get a support path ending in the
 * space key. Writing copies the stored fields back; progress, phase and support are never written.
 */
package com.brineren.confluence.documentActivity.upgrade.service.mapper;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.UpgradeTaskRecord;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

public class UpgradeTaskMapper {

    private final LongRunningTaskManager longRunningTaskManager;

    public UpgradeTaskMapper(LongRunningTaskManager longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    public UpgradeTask fromRecordToModel(UpgradeTaskRecord upgradeTaskRecord, Space space) {
        UpgradeTask upgradeTask = new UpgradeTask();

        if (upgradeTaskRecord != null) {
            upgradeTask.setStatus(upgradeTaskRecord.getStatus());
            upgradeTask.setDuration(upgradeTaskRecord.getDuration());
            upgradeTask.setNumErrors(upgradeTaskRecord.getNumErrors());
            upgradeTask.setStartedAt(upgradeTaskRecord.getStartedAt());

            String taskId = upgradeTaskRecord.getLongRunningTaskId();

            if (!Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus()) &&
                !Status.NOT_RUN.equals(upgradeTask.getStatus()) &&
                taskId != null){
                // The record keeps the task id as a serialised string, so it is deserialised and
                // then wrapped in the manager's id type.
                LongRunningTaskId longRunningTaskId = LongRunningTaskId.from(LongTaskId.deserialise(taskId));

                LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), longRunningTaskId);
                // When the manager returns no task, progress and phase stay unset and only the
                // stored fields are reported.
                if (longRunningTask != null) {
                    upgradeTask.setProgress(longRunningTask.getPercentageComplete());
                    if (Status.UPGRADE_IN_PROGRESS.equals(upgradeTaskRecord.getStatus()) ||
                        Status.REVERT_IN_PROGRESS.equals(upgradeTaskRecord.getStatus())) {
                        upgradeTask.setPhase(longRunningTask.getCurrentStatus());
                    }
                }
            }

            // Both failure statuses need a non-null space here, because its key is read.
            if (Status.UPGRADE_FAIL.equals(upgradeTaskRecord.getStatus()) ||
                Status.FAIL.equals(upgradeTaskRecord.getStatus())) {
                // For space key DOC this yields /rest/cw/2/documentactivity/upgrade/support/DOC.
                upgradeTask.setSupport(SUPPORT_DOWNLOAD_LINK + space.getKey());
            }
        } else {
            // A missing record means the upgrade never ran for this space, so NOT_RUN is reported
            // instead of an empty status.
            upgradeTask.setStatus(Status.NOT_RUN);
        }
        return upgradeTask;
    }

    public UpgradeTaskRecord fromModelToRecord(UpgradeTask upgradeTask) {
        UpgradeTaskRecord upgradeTaskRecord = new UpgradeTaskRecord();
        // A null model yields an empty record rather than null.
        if (upgradeTask != null) {
            upgradeTaskRecord.setStatus(upgradeTask.getStatus());
            upgradeTaskRecord.setDuration(upgradeTask.getDuration());
            upgradeTaskRecord.setNumErrors(upgradeTask.getNumErrors());
            upgradeTaskRecord.setLongRunningTaskId(upgradeTask.getLongRunningTaskId());
            upgradeTaskRecord.setStartedAt(upgradeTask.getStartedAt());
        }
        return upgradeTaskRecord;
    }

    /**
     * Relative REST path; the space key is appended to form a per-space support address.
     */
    public static final String SUPPORT_DOWNLOAD_LINK = "/rest/cw/2/documentactivity/upgrade/support/";
}
