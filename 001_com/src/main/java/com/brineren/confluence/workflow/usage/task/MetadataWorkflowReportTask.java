/*
 * Runs as a Confluence long-running task that builds the metadata workflows CSV and stores the
 * outcome in the shared WorkflowsUsageTask. runInternal first deletes the old metadata folder,
 * then polls the stored task record for up to three minutes until it reads IN_PROGRESS; if it
 * never does, the task is marked FAIL without building anything. Otherwise, inside one read-write
 * transaction it writes the header row and one row per MetadataWorkflowReportEntry, then writes
 * the CSV into a newly generated metadata folder. Whatever the outcome, finishTaskProcess sets
 * progress to 100, records the duration and saves the task, so SUCCESS or FAIL is always
 * persisted.
 */
package com.brineren.confluence.workflow.usage.task;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.util.PackageFileUtil;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.usage.download.commands.MetadataWorkflowsCSV;
import com.brineren.confluence.workflow.usage.download.model.MetadataWorkflowsCSVData;
import com.brineren.confluence.workflow.usage.model.MetadataWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.service.WorkflowsUsageReportService;
import com.brineren.confluence.workflow.usage.task.model.Status;
import com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask;
import com.brineren.confluence.workflow.usage.util.WorkflowsUsagePackageFile;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataWorkflowReportTask extends ConfluenceAbstractLongRunningTask
{

    private static final Logger log = LoggerFactory.getLogger(MetadataWorkflowReportTask.class);
    private final SpaceManager spaceManager;
    private final WorkflowService workflowService;
    private final WorkflowsUsageReportService workflowsUsageReportService;
    private final ComalaI18nBean comalaI18nBean;
    private final ReadWriteTransactionService readWriteTransactionService;
    /**
     * Built in the constructor from the SupportPresenter; writes the finished CSV as a file in the
     * generated folder.
     */
    private final MetadataWorkflowsCSV metadataWorkflowsCSV;

    /**
     * The model passed in by the caller; this task sets its start time, status and duration and
     * saves it at the end.
     */
    private final WorkflowsUsageTask workflowsUsageTask;

    public MetadataWorkflowReportTask(SpaceManager spaceManager, WorkflowService workflowService, WorkflowsUsageReportService workflowsUsageReportService, ComalaI18nBean comalaI18nBean, ReadWriteTransactionService readWriteTransactionService, SupportPresenter supportPresenter, WorkflowsUsageTask workflowsUsageTask)
    {
        this.spaceManager = spaceManager;
        this.workflowService = workflowService;
        this.workflowsUsageReportService = workflowsUsageReportService;
        this.comalaI18nBean = comalaI18nBean;
        this.readWriteTransactionService = readWriteTransactionService;
        this.metadataWorkflowsCSV = new MetadataWorkflowsCSV(supportPresenter);
        this.workflowsUsageTask = workflowsUsageTask;
    }

    @Override
    protected void runInternal()
    {
        Instant startedAt = Instant.now();
        try
        {
            // The previous report's files are removed before anything else, so after a failure no
            // old CSV is left behind.
            PackageFileUtil.deleteFolder(WorkflowsUsagePackageFile.getWorkflowsUsageBasePath("metadata"));


            // Waits for the stored record; false after about three minutes means no report is
            // built and the task ends as FAIL.
            if (isReportTaskReadyToStart())
            {
                CSVBuilder csv = new CSVBuilder();

                // Any exception inside the lambda leaves it as a RuntimeException and reaches the
                // outer catch, so the task is marked FAIL and the CSV file is not written.
                readWriteTransactionService.executeInReadWriteTransaction(() ->
                {
                    AtomicLong recordsProcessed = new AtomicLong(0);

                    generateHeaders(csv);
                    progress.setStatus(Status.IN_PROGRESS.getValue());
                    // Only CURRENT spaces that have workflows count; the list size only feeds the
                    // progress figure and the empty check, since report entries are fetched in one
                    // call for all spaces.
                    List<String> activeSpaceKeys = workflowService.getSpacesWithWorkflows(new HashSet<>(spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT)));

                    // With no such spaces the CSV holds only the header row, yet the task still
                    // ends as SUCCESS.
                    if (!activeSpaceKeys.isEmpty())
                    {
                        try
                        {
                            List<MetadataWorkflowReportEntry> usageReportList = workflowsUsageReportService.getMetadataWorkflowsReport();

                            if(!usageReportList.isEmpty())
                            {
                                usageReportList.forEach(usageReport ->
                                {
                                    addUsageReport(csv, usageReport);
                                    csv.newLine();
                                });
                            }
                        } catch (Exception e)
                        {
                            log.error("MetadataWorkflowReportTask error: {}", e.getMessage(), e);
                            throw new RuntimeException(e);
                        }

                    }
                    // The counter is incremented once per run, so it is always 1 here.
                    recordsProcessed.incrementAndGet();
                    // Progress is capped at 90 until the file is written; e.g. with 3 spaces
                    // 1*90/3 gives 30, and with none it is set straight to 90, which also keeps
                    // the division from seeing zero.
                    progress.setPercentage(activeSpaceKeys.isEmpty() ? 90 : recordsProcessed.intValue() * 90 / activeSpaceKeys.size()); // we keep 100% as the final state

                    return null;
                });
                // The CSV is written after the transaction has returned, into a folder generated
                // at the same base path that was deleted at the start.
                metadataWorkflowsCSV.generateSupportFile(MetadataWorkflowsCSVData.builder().csv(csv.get()).build(), PackageFileUtil.generateFolder(WorkflowsUsagePackageFile.getWorkflowsUsageBasePath("metadata")));
                updateProcess(true, Status.SUCCESS);

            }
            else
            {
                updateProcess(false, Status.FAIL);
            }
        }
        catch (Exception ex)
        {
            // Covers failures while deleting the old folder, while waiting (including an
            // interrupted sleep), inside the transaction and while writing the file.
            updateProcess(false, Status.FAIL);
            log.error(ex.getMessage(), ex);
        }

        // Reached after both success and failure paths, since every exception is caught above.
        finishTaskProcess(startedAt);
    }

    /**
     * Keeps the long-running task's progress and the persisted model in step; both get the same
     * status.
     */
    private void updateProcess(boolean completedSuccessfully, Status updateStatus)
    {
        progress.setCompletedSuccessfully(completedSuccessfully);
        progress.setStatus(updateStatus.getValue());
        workflowsUsageTask.setStatus(updateStatus);
    }

    private void finishTaskProcess(Instant startedAt)
    {
        progress.setPercentage(100);
        // Duration is measured from the Instant taken at the start of runInternal, so it includes
        // the time spent waiting for IN_PROGRESS.
        workflowsUsageTask.setDuration(TimerUtils.getDuration(startedAt));
        workflowsUsageReportService.saveMetadataWorkflowsUsageReportTask(workflowsUsageTask);
    }

    private void generateHeaders(CSVBuilder csv)
    {
        csv.addCell(comalaI18nBean.getText("com.brineren.metadata.report.csvexport.space_key.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.metadata.report.csvexport.space_name.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.metadata.report.csvexport.content_id.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.metadata.report.csvexport.content_title.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.metadata.report.csvexport.metadata_name.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.metadata.report.csvexport.metadata_value.header"));
        csv.newLine();
    }

    /**
     * Cells must stay in the same order as the headers written by generateHeaders.
     */
    private void addUsageReport(CSVBuilder csv, MetadataWorkflowReportEntry reportEntry)
    {
        csv.addCell(reportEntry.getSpaceKey());
        csv.addCell(reportEntry.getSpaceName());
        csv.addCell(reportEntry.getContentId().toString());
        csv.addCell(reportEntry.getContentTitle());
        // The stored name carries a "metadata." prefix that is cut off, e.g. "metadata.owner"
        // becomes "owner"; the name must be at least as long as that prefix.
        csv.addCell(reportEntry.getMetadataName().substring("metadata.".length()));
        // A missing value becomes an empty cell so the row keeps all six columns.
        csv.addCell(Objects.nonNull(reportEntry.getMetadataValue()) ? reportEntry.getMetadataValue() : "");
    }

    public String getName()
    {
        return "Metadata Workflows report task";
    }


    /**
     * Polls the stored metadata task, sleeping 2 seconds between reads, until its status is
     * IN_PROGRESS or the three-minute limit passes; a record that already reads IN_PROGRESS
     * returns at once without sleeping. It then copies the stored start time into the model and
     * returns whether IN_PROGRESS was reached.
     */
    private boolean isReportTaskReadyToStart() throws Exception {
        WorkflowsUsageTask storedWorkflowsUsageTask = workflowsUsageReportService.getMetadataUsageReportTask();
        LocalDateTime timeLimit = LocalDateTime.now().plusSeconds(3*60);

        while (!Status.IN_PROGRESS.equals(storedWorkflowsUsageTask.getStatus()) && TimerUtils.toEpochMilli(LocalDateTime.now()) <= TimerUtils.toEpochMilli(timeLimit)) {
            storedWorkflowsUsageTask = workflowsUsageReportService.getMetadataUsageReportTask();
            Thread.sleep(2000);
        }

        workflowsUsageTask.setStartedAt(storedWorkflowsUsageTask.getStartedAt());
        return Status.IN_PROGRESS.equals(storedWorkflowsUsageTask.getStatus());
    }

}
