/*
 * Converts pre-check data between its stored record form and the domain model returned to callers.
 * When reading a record, it also looks up the related long-running task to report progress, and it
 * adds a support download path for failed checks. Writing copies only the persisted fields back
 * into a new record.
 */
package com.brineren.confluence.documentActivity.upgrade.service.mapper;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.PreCheckRecord;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheckStatus;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

public class PreCheckMapper {
	private final LongRunningTaskManager longRunningTaskManager;
	/**
	 * Joined with a space key to form the support path, so space key DOC gives
	 * /rest/cw/2/documentactivity/upgrade/support/DOC.
	 */
	private static final String SUPPORT_DOWNLOAD_LINK = "/rest/cw/2/documentactivity/upgrade/support/";

	public PreCheckMapper(LongRunningTaskManager longRunningTaskManager) {
		this.longRunningTaskManager = longRunningTaskManager;
	}

	public PreCheck fromRecordToModel(PreCheckRecord preCheckRecord, Space space) {
		PreCheck preCheck = new PreCheck();
		// With no record, the result carries only NOT_RUN status and every other field is left
		// unset.
		if (preCheckRecord != null) {
			preCheck.setStatus(preCheckRecord.getStatus());
    		preCheck.setDuration(preCheckRecord.getDuration());
    		preCheck.setNumErrors(preCheckRecord.getNumErrors());
			preCheck.setStartedAt(preCheckRecord.getStartedAt());
	
    		// setProgress is called only when the record holds a task id and the manager returns a
    		// task for the current workflow user.
    		String taskId = preCheckRecord.getLongRunningTaskId();
    		if (taskId != null) {
				// The stored id is a serialised LongTaskId string, so it is deserialised and
				// wrapped before lookup.
				LongRunningTaskId longRunningTaskId = LongRunningTaskId.from(LongTaskId.deserialise(taskId));
				LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), longRunningTaskId);
				if (longRunningTask != null) {
					preCheck.setProgress(longRunningTask.getPercentageComplete());
				}
				
			}

			// Only FAIL status reads space, so space must be non-null for failed records.
			if (PreCheckStatus.FAIL.equals(preCheckRecord.getStatus())) {
				preCheck.setSupport(SUPPORT_DOWNLOAD_LINK + space.getKey());
			}
		} else {
			preCheck.setStatus(PreCheckStatus.NOT_RUN);
		}

		return preCheck;
	}

	/**
	 * Progress and the support path are not copied, and a null model yields an empty record.
	 */
	public PreCheckRecord fromModelToRecord(PreCheck preCheck) {
		PreCheckRecord preCheckRecord = new PreCheckRecord();
		if (preCheck != null) {
			preCheckRecord.setStatus(preCheck.getStatus());
			preCheckRecord.setDuration(preCheck.getDuration());
			preCheckRecord.setNumErrors(preCheck.getNumErrors());
			preCheckRecord.setLongRunningTaskId(preCheck.getLongRunningTaskId());
			preCheckRecord.setStartedAt(preCheck.getStartedAt());
		}

		return preCheckRecord;
	}


}
