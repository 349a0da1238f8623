/*
 * Converts stored report-task records of four kinds (page, space, restrictions, metadata) to the
 * WorkflowsUsageTask model returned to callers, and back again. Each record-to-model method shares
 * mapWorkflowsUsageTask, which copies status, start time and duration and, for a task that has not
 * succeeded, asks the LongRunningTaskManager for live percentage progress; the caller then adds a
 * CSV download URL only when the status is SUCCESS. Each model-to-record method hands a fresh
 * record of the matching subclass to fromModelToWorkflowsRecord, which fills it and returns that
 * same instance, so the cast back always holds. Download URL and progress are set on the model
 * only and are never written to records.
 */
package com.brineren.confluence.workflow.usage.service.mapper;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.usage.accessor.model.MetadataWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.PageWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.RestrictionsWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.SpaceWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.WorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.rest.model.WorkflowsReport;
import com.brineren.confluence.workflow.usage.task.model.Status;
import com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.Objects;

public class WorkflowsUsageTaskMapper
{

    /**
     * Used only to look up running tasks for progress; the lookup passes the user held by
     * WorkflowAuthenticatedUserThreadLocal on the calling thread.
     */
    private final LongRunningTaskManager longRunningTaskManager;

    /**
     * The report type is appended to the query parameter, e.g. DOWNLOAD_URL +
     * WorkflowsReport.PAGE.getName(), and the URL is only handed out once that type's report has
     * status SUCCESS.
     */
    public static final String DOWNLOAD_URL = "/rest/cw/2/report/workflowsusage/csv?type=";

    public WorkflowsUsageTaskMapper(@ComponentImport LongRunningTaskManager longRunningTaskManager )
    {

        this.longRunningTaskManager = longRunningTaskManager;
    }

    public WorkflowsUsageTask fromPageWorkflowsRecordToModel(PageWorkflowReportTaskRecord pageWorkflowReportTaskRecord)
    {
        // A missing record means the report was never started; callers get a NOT_RUN model with no
        // times, progress or URL rather than null.
        if (Objects.isNull(pageWorkflowReportTaskRecord))
        {
            return WorkflowsUsageTask.builder().status(Status.NOT_RUN).build();
        }
        WorkflowsUsageTask workflowsUsageTask = mapWorkflowsUsageTask(pageWorkflowReportTaskRecord);

        // Only a finished report has a file to download; every other status leaves the URL unset.
        if(Status.SUCCESS.equals(workflowsUsageTask.getStatus()))
        {
            workflowsUsageTask.setDownloadUrl(DOWNLOAD_URL + WorkflowsReport.PAGE.getName());
        }

        return workflowsUsageTask;

    }

    public WorkflowsUsageTask fromSpaceWorkflowsRecordToModel(SpaceWorkflowReportTaskRecord spaceWorkflowReportTaskRecord)
    {
        if (Objects.isNull(spaceWorkflowReportTaskRecord))
        {
            return WorkflowsUsageTask.builder().status(Status.NOT_RUN).build();
        }
        WorkflowsUsageTask workflowsUsageTask = mapWorkflowsUsageTask(spaceWorkflowReportTaskRecord);

        if(Status.SUCCESS.equals(workflowsUsageTask.getStatus()))
        {
            workflowsUsageTask.setDownloadUrl(DOWNLOAD_URL + WorkflowsReport.SPACE.getName());
        }

        return workflowsUsageTask;

    }

    public WorkflowsUsageTask fromRestrictionsWorkflowsRecordToModel(RestrictionsWorkflowReportTaskRecord restrictionsWorkflowReportTaskRecord)
    {
        if (Objects.isNull(restrictionsWorkflowReportTaskRecord))
        {
            return WorkflowsUsageTask.builder().status(Status.NOT_RUN).build();
        }
        WorkflowsUsageTask workflowsUsageTask = mapWorkflowsUsageTask(restrictionsWorkflowReportTaskRecord);

        if(Status.SUCCESS.equals(workflowsUsageTask.getStatus()))
        {
            workflowsUsageTask.setDownloadUrl(DOWNLOAD_URL + WorkflowsReport.RESTRICTIONS.getName());
        }

        return workflowsUsageTask;

    }


    /**
     * fromModelToWorkflowsRecord returns the same instance it was given, so this cast cannot fail;
     * a null model yields an empty record.
     */
    public PageWorkflowReportTaskRecord fromModelToPageWorkflowsRecord(WorkflowsUsageTask workflowsUsageTask)
    {
        return (PageWorkflowReportTaskRecord) fromModelToWorkflowsRecord(new PageWorkflowReportTaskRecord(), workflowsUsageTask);
    }

    public SpaceWorkflowReportTaskRecord fromModelToSpaceWorkflowsRecord(WorkflowsUsageTask workflowsUsageTask)
    {
        return (SpaceWorkflowReportTaskRecord) fromModelToWorkflowsRecord(new SpaceWorkflowReportTaskRecord(), workflowsUsageTask);
    }

    public RestrictionsWorkflowReportTaskRecord fromModelToRestrictionsWorkflowsRecord(WorkflowsUsageTask workflowsUsageTask)
    {
        return (RestrictionsWorkflowReportTaskRecord) fromModelToWorkflowsRecord(new RestrictionsWorkflowReportTaskRecord(), workflowsUsageTask);
    }

    public MetadataWorkflowReportTaskRecord fromModelToMetadataRecord(WorkflowsUsageTask workflowsUsageTask)
    {
        return (MetadataWorkflowReportTaskRecord) fromModelToWorkflowsRecord(new MetadataWorkflowReportTaskRecord(), workflowsUsageTask);
    }

    /**
     * Shared by all four record-to-model methods; the record must not be null, since each caller
     * checks that first.
     */
    private WorkflowsUsageTask mapWorkflowsUsageTask(WorkflowReportTaskRecord workflowReportTaskRecord)
    {
        WorkflowsUsageTask workflowsUsageTask = new WorkflowsUsageTask();

        workflowsUsageTask.setStatus(workflowReportTaskRecord.getStatus());
        workflowsUsageTask.setStartedAt(workflowReportTaskRecord.getStartedAt());
        workflowsUsageTask.setDuration(workflowReportTaskRecord.getDuration());

        // The stored id is the serialised form of a LongTaskId; it is turned back into a
        // LongRunningTaskId so the manager can find the live task.
        String taskId = workflowReportTaskRecord.getLongRunningTaskId();
        // Progress is only looked up while the task may still be running; a successful task, or
        // one with no stored id, keeps the model's default progress.
        if(!Status.SUCCESS.equals(workflowsUsageTask.getStatus()) && taskId != null)
        {
            LongRunningTaskId longRunningTaskId = LongRunningTaskId.from(LongTaskId.deserialise(taskId));

            LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), longRunningTaskId);
            // The manager returns null when it has no such task for this user, in which case
            // progress stays unset.
            if(longRunningTask != null)
            {
                workflowsUsageTask.setProgress(longRunningTask.getPercentageComplete());
            }
        }
        return workflowsUsageTask;
    }

    /**
     * Fills the given record in place and returns it; the long-running task id is copied across so
     * later record-to-model reads can find the live task's progress.
     */
    private WorkflowReportTaskRecord fromModelToWorkflowsRecord(WorkflowReportTaskRecord workflowReportTaskRecord, WorkflowsUsageTask workflowsUsageTask)
    {
        if (Objects.isNull(workflowsUsageTask))
        {
            return workflowReportTaskRecord;
        }
        workflowReportTaskRecord.setStatus(workflowsUsageTask.getStatus());
        workflowReportTaskRecord.setStartedAt(workflowsUsageTask.getStartedAt());
        workflowReportTaskRecord.setDuration(workflowsUsageTask.getDuration());
        workflowReportTaskRecord.setLongRunningTaskId(workflowsUsageTask.getLongRunningTaskId());
        return workflowReportTaskRecord;
    }

    /**
     * Same pattern as the other three: NOT_RUN for a null record, and a URL with the metadata type
     * on SUCCESS.
     */
    public WorkflowsUsageTask fromMetadataWorkflowsRecordToModel(MetadataWorkflowReportTaskRecord metadataWorkflowReportTaskRecord)
    {
        if (Objects.isNull(metadataWorkflowReportTaskRecord))
        {
            return WorkflowsUsageTask.builder().status(Status.NOT_RUN).build();
        }
        WorkflowsUsageTask workflowsUsageTask = mapWorkflowsUsageTask(metadataWorkflowReportTaskRecord);

        if(Status.SUCCESS.equals(workflowsUsageTask.getStatus()))
        {
            workflowsUsageTask.setDownloadUrl(DOWNLOAD_URL + WorkflowsReport.METADATA.getName());
        }

        return workflowsUsageTask;
    }
}
