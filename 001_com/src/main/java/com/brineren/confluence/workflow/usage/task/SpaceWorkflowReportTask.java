/*
 * Builds a CSV report of workflows per space and writes it as a support file, running as a
 * Confluence long-running task. runInternal clears the previous output folder and polls the stored
 * task record until it shows IN_PROGRESS. Then, in one read-write transaction, it walks every
 * current space, fetches that space's report entries and adds one row per entry while advancing
 * progress. Any failure, including a timed-out wait, lands in one catch that marks the shared
 * WorkflowsUsageTask FAIL. Either way the method ends by setting progress to 100, recording the
 * duration and saving that record.
 */
package com.brineren.confluence.workflow.usage.task;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.usage.download.commands.SpaceWorkflowsCSV;
import com.brineren.confluence.workflow.usage.download.model.SpaceWorkflowsCSVData;
import com.brineren.confluence.workflow.usage.model.SpaceWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.service.WorkflowsUsageReportService;
import com.brineren.confluence.workflow.usage.task.model.Status;
import com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask;
import com.brineren.confluence.workflow.usage.util.WorkflowsUsagePackageFile;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceWorkflowReportTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(SpaceWorkflowReportTask.class);

    private final SpaceManager spaceManager;
    private final SpaceService spaceService;
    private final WorkflowsUsageReportService workflowsUsageReportService;
    private final ComalaI18nBean comalaI18nBean;
    private final ReadWriteTransactionService readWriteTransactionService;
    /**
     * Built from the presenter rather than injected; it writes the CSV text into the space report
     * folder.
     */
    private final SpaceWorkflowsCSV spaceWorkflowsCSV;    
    /**
     * Record of this run's outcome, given its start time, status and duration and saved at the end
     * of runInternal.
     */
    private final WorkflowsUsageTask workflowsUsageTask;

    public SpaceWorkflowReportTask(SpaceManager spaceManager, SpaceService spaceService,
        WorkflowsUsageReportService workflowsUsageReportService, ComalaI18nBean comalaI18nBean, 
        ReadWriteTransactionService readWriteTransactionService, SupportPresenter templateFileLayoutHelper,
        WorkflowsUsageTask workflowsUsageTask) {

        this.spaceManager = spaceManager;
        this.spaceService = spaceService;
        this.workflowsUsageReportService = workflowsUsageReportService;
        this.comalaI18nBean = comalaI18nBean;
        this.readWriteTransactionService = readWriteTransactionService;
        this.spaceWorkflowsCSV = new SpaceWorkflowsCSV(templateFileLayoutHelper);
        this.workflowsUsageTask = workflowsUsageTask;
    }

    @Override
    protected void runInternal() {

        // Taken before the delete and the readiness wait, so both are included in the saved
        // duration.
        final Instant startedAt = Instant.now();  
        
        try {              
            //Delete any existing Space Workflow report files in the directory 
            WorkflowsUsagePackageFile.deleteFolder(WorkflowsUsagePackageFile.getWorkflowsUsageBasePath("space"));            
        
            //Check if task is ready to start
            if (isReportTaskReadyToStart()) {                
                // Kept outside the lambda so the CSV text is still readable after the transaction
                // returns.
                final CSVBuilder csv = new CSVBuilder();
                
                readWriteTransactionService.executeInReadWriteTransaction(() -> {
                    final AtomicLong recordsProcessed = new AtomicLong(0);
                    generateHeaders(csv);
                    progress.setStatus(Status.IN_PROGRESS.getValue());
                    // Every current space is visited. Whether a space adds any rows depends only
                    // on the entry list the report service returns for it.
                    final Collection<String> activeSpaceKeys = spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT);
                
                    for(String spaceKey : activeSpaceKeys) {
                        // A key the API lookup cannot resolve yields null and is skipped. It still
                        // counts toward progress, so the percentage reaches 90 after the last key.
                        final Space space = spaceService.find().withKeys(spaceKey).fetch().orElse(null);
                        if(space != null) {
                            try {
                                final List<SpaceWorkflowReportEntry> spaceWorkflowReportEntries = workflowsUsageReportService.getSpaceWorkflowsReport(space);                                
                                if(!spaceWorkflowReportEntries.isEmpty()) {
                                    spaceWorkflowReportEntries.forEach((usageReport) -> {
                                        addUsageReport(csv, usageReport);
                                        csv.newLine();
                                    });
                                }                    
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                // Rethrown unchecked to end the whole transaction. One failing
                                // space stops the report and sends control to the outer catch, so
                                // no file is written.
                                throw new RuntimeException();
                            }
                        }
                        recordsProcessed.incrementAndGet();
                        // Progress runs from 0 to 90 across the spaces; with 3 spaces it reads 30,
                        // 60 and then 90. The loop body runs only for a non-empty collection, so
                        // the size is never zero here.
                        progress.setPercentage(recordsProcessed.intValue() * 90 / activeSpaceKeys.size());
                    }

                    return null;
                });

                // Reached only after the transaction completes. The folder removed at the start is
                // created again for the same base path to hold the CSV.
                spaceWorkflowsCSV.generateSupportFile(
                    SpaceWorkflowsCSVData.builder().csv(csv.get()).build(), 
                    SupportPackageFile.generateFolder(WorkflowsUsagePackageFile.getWorkflowsUsageBasePath("space"))
                );
            } else {
                // Thrown so a timed-out wait goes through the shared catch below and is recorded
                // as FAIL like any other error.
                throw new IllegalStateException("Space workflows report task did not reach in progress status in time");
            }

            //Update process status and progress after completion
            progress.setCompletedSuccessfully(true);
            progress.setStatus(Status.SUCCESS.getValue());
            workflowsUsageTask.setStatus(Status.SUCCESS);
        } catch (Exception ex) {
            progress.setCompletedSuccessfully(false);
            progress.setStatus(Status.FAIL.getValue());
            workflowsUsageTask.setStatus(Status.FAIL);
            log.error(ex.getMessage(), ex);
        }
        //Finish task
        progress.setPercentage(100);
        workflowsUsageTask.setDuration(TimerUtils.getDuration(startedAt));
        workflowsUsageReportService.saveSpaceWorkflowsUsageReportTask(workflowsUsageTask);
    }
   
    /**
     * Twelve header cells, in the same order as the cells in addUsageReport. A column change must
     * be made in both places.
     */
    private void generateHeaders(CSVBuilder csv) {

        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.spacename.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.spacekey.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.workflowname.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.type.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.labels.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.invertlabels.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.active.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.lastpageupdate.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.totalpagesinworkflow.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.totalpagesinspace.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.markup.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.spaceworkflows.report.csvexport.cloud.json.oversized.header"));
        csv.newLine();
    }

    /**
     * Writes twelve cells to match the headers. Booleans and counts are turned into text with
     * String.valueOf, and the other cells come straight from the entry and its workflow instance.
     */
    private void addUsageReport(CSVBuilder csv, SpaceWorkflowReportEntry reportEntry) {

        csv.addCell(reportEntry.getSpaceWorkflowInstance().getSpaceName());
        csv.addCell(reportEntry.getSpaceWorkflowInstance().getSpaceKey());
        csv.addCell(reportEntry.getSpaceWorkflowInstance().getWorkflowName());
        csv.addCell(reportEntry.getWorkflowTypeForCsv());        
        csv.addCell(reportEntry.getWorkflowLabels());
        csv.addCell(String.valueOf(reportEntry.getSpaceWorkflowInstance().isInvertLabels()));
        csv.addCell(String.valueOf(reportEntry.getSpaceWorkflowInstance().isActive()));
        csv.addCell(String.valueOf(reportEntry.getLastPageUpdateInSpace()));
        csv.addCell(String.valueOf(reportEntry.getWorkflowPageCount()));
        csv.addCell(String.valueOf(reportEntry.getSpacePageCount()));
        csv.addCell(reportEntry.getSpaceWorkflowInstance().getMarkup());        
        csv.addCell(String.valueOf(reportEntry.isCloudJSONOversized()));
    }

    /**
     * Re-fetches the stored record every two seconds until its status is IN_PROGRESS or 180
     * seconds have passed. If the status appears at 3 seconds, the fetch at 4 sees it and the loop
     * ends at about 6 seconds. The stored start time is copied whatever the outcome.
     */
    private boolean isReportTaskReadyToStart() throws Exception {
        //Get stored WorkflowsUsageTask
        WorkflowsUsageTask storedWorkflowsUsageTask 
            = workflowsUsageReportService.getSpaceWorkflowsUsageReportTask();

        //Wait till stored WorkflowsUsageTask status is IN PROGRESS, max wait 3 minutes
        LocalDateTime timeLimit = LocalDateTime.now().plusSeconds(180);
        while(!Status.IN_PROGRESS.equals(storedWorkflowsUsageTask.getStatus())
            && TimerUtils.toEpochMilli(LocalDateTime.now()) <= TimerUtils.toEpochMilli(timeLimit)) {
            //Update WorkflowsUsageTask with every loop iteration
            storedWorkflowsUsageTask 
                = workflowsUsageReportService.getSpaceWorkflowsUsageReportTask();
            // An interrupt during this sleep throws InterruptedException, which the outer catch in
            // runInternal records as a failure.
            Thread.sleep(2000);
        }

        /*Keep the stored startedAt value so it is preserved when the task is saved
        at the end of the runInternal method */
        workflowsUsageTask.setStartedAt(storedWorkflowsUsageTask.getStartedAt());

        // Decided by the last fetched record, so a status seen on the final fetch before the
        // deadline still lets the report run.
        return Status.IN_PROGRESS.equals(storedWorkflowsUsageTask.getStatus());         
    }

    @Override
    public String getName() {
        return "Space workflows report task";
    }
}
