/*
 * Builds a CSV report of content restrictions and writes it as a support file, running as a
 * Confluence long-running task. runInternal first clears the previous output folder. It then polls
 * the stored task record until that record shows IN_PROGRESS. Inside one read-write transaction it
 * writes a header row and one row per entry returned by the usage report service. The injected
 * WorkflowsUsageTask carries the outcome: it takes the stored start time, the final status and the
 * duration, and finishTaskProcess saves it once per run, whether the run succeeds, fails or times
 * out.
 */
package com.brineren.confluence.workflow.usage.task;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.util.PackageFileUtil;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.usage.download.commands.RestrictionsWorkflowsCSV;
import com.brineren.confluence.workflow.usage.download.model.RestrictionsWorkflowsCSVData;
import com.brineren.confluence.workflow.usage.model.RestrictionsContentWorkflowReportEntry;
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

public class RestrictionsContentWorkflowReportTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(RestrictionsContentWorkflowReportTask.class);

    private final SpaceManager spaceManager;
    private final WorkflowService workflowService;    
    private final WorkflowsUsageReportService workflowsUsageReportService;
    private final ComalaI18nBean comalaI18nBean;
    private final ReadWriteTransactionService readWriteTransactionService;
    /**
     * Built here from the presenter rather than injected; it writes the finished CSV text into the
     * report folder.
     */
    private final RestrictionsWorkflowsCSV restrictionsWorkflowsCSV;
    /**
     * Record of this run's outcome, filled in during runInternal and persisted by
     * finishTaskProcess.
     */
    private final WorkflowsUsageTask workflowsUsageTask;

    public RestrictionsContentWorkflowReportTask(SpaceManager spaceManager, WorkflowService workflowService, 
        WorkflowsUsageReportService workflowsUsageReportService, ComalaI18nBean comalaI18nBean, 
        ReadWriteTransactionService readWriteTransactionService, SupportPresenter templateFileLayoutHelper,
        WorkflowsUsageTask workflowsUsageTask) {

        this.spaceManager = spaceManager;
        this.workflowService = workflowService;
        this.workflowsUsageReportService = workflowsUsageReportService;
        this.comalaI18nBean = comalaI18nBean;
        this.readWriteTransactionService = readWriteTransactionService;
        this.restrictionsWorkflowsCSV = new RestrictionsWorkflowsCSV(templateFileLayoutHelper);
        this.workflowsUsageTask = workflowsUsageTask;
    }

    @Override
    protected void runInternal() {

        // Taken before the folder delete and the readiness wait, so both count toward the stored
        // duration.
        final Instant startedAt = Instant.now();   

        try {  
            //Delete any existing Restrictions Content Workflow report files in the directory 
            PackageFileUtil.deleteFolder(WorkflowsUsagePackageFile.getWorkflowsUsageBasePath("restrictions"));                  
            //Check if task is ready to start
            if (!isReportTaskReadyToStart()) {
                // When the wait times out, the run is marked failed and finished here. The return
                // skips the finish call at the end, so the record is saved only once.
                updateProcess(false, Status.FAIL);
                finishTaskProcess(startedAt);
                return;
            }    
                            
            // Declared outside the transaction lambda so its text is still available for file
            // generation after the transaction returns.
            final CSVBuilder csv = new CSVBuilder();
            
            // All reads happen in one read-write transaction. The lambda returns null because only
            // its effects on csv and progress matter.
            readWriteTransactionService.executeInReadWriteTransaction(() -> {
                final AtomicLong recordsProcessed = new AtomicLong(0);
                generateHeaders(csv);
                progress.setStatus(Status.IN_PROGRESS.getValue());
               
                // The keys of all current spaces go to the workflow service as a set, and the
                // returned list is the only scope given to the report query. An empty list skips
                // the query and leaves a CSV with only the header row.
                final List<String> activeSpaceKeys = workflowService.getSpacesWithWorkflows(
                    new HashSet<>(spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT)));
                if(!activeSpaceKeys.isEmpty()) {
                    try {
                        final List<RestrictionsContentWorkflowReportEntry> restrictionsContentWorkflowsReport = 
                            workflowsUsageReportService.getRestrictionsContentWorkflowsReport(activeSpaceKeys);                     
                        if(!restrictionsContentWorkflowsReport.isEmpty()) {                            
                            restrictionsContentWorkflowsReport.forEach(usageReport -> {
                                addUsageReport(csv, usageReport);
                                csv.newLine();
                            });
                        }                   
                    } catch (Exception e) {
                        // Logged and rethrown unchecked so the failure leaves the transaction
                        // callback and reaches the outer catch, which marks the task FAIL before
                        // any file is written.
                        log.error("RestrictionsContentWorkflowReportTask error: {}", e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                }
                recordsProcessed.incrementAndGet();
                // This guard prevents a division by zero when no space key comes back. The 90
                // scale leaves the last step to finishTaskProcess, which sets 100.
                if(!activeSpaceKeys.isEmpty()) {
                    progress.setPercentage(recordsProcessed.intValue() * 90 / activeSpaceKeys.size());
                }
    
                return null;               
            });
            
            // Reached only after the transaction returns normally. The folder deleted at the start
            // is created again here to receive the CSV.
            restrictionsWorkflowsCSV.generateSupportFile(
                RestrictionsWorkflowsCSVData.builder().csv(csv.get()).build(), 
                PackageFileUtil.generateFolder(WorkflowsUsagePackageFile.getWorkflowsUsageBasePath("restrictions"))
            );

            // Success is recorded only when file generation did not throw.
            updateProcess(true, Status.SUCCESS);  
        } catch (Exception ex) {
            updateProcess(false, Status.FAIL);
            log.error(ex.getMessage(), ex);
        }
        //Finish task
        finishTaskProcess(startedAt);
    }
   
    /**
     * Updates both the live progress of the long-running task and the status on the record that
     * finishTaskProcess persists, keeping the two in step.
     */
    private void updateProcess(boolean completedSuccessfully, Status updateStatus) {
        //Update process status and progress after completion
        progress.setCompletedSuccessfully(completedSuccessfully);
        progress.setStatus(updateStatus.getValue());
        workflowsUsageTask.setStatus(updateStatus);
    }

    /**
     * Runs on failure as well as success. It sets progress to 100, stores the time elapsed since
     * startedAt, then saves the record through the report service.
     */
    private void finishTaskProcess(Instant startedAt) {
        //Finish task
        progress.setPercentage(100);
        workflowsUsageTask.setDuration(TimerUtils.getDuration(startedAt));
        workflowsUsageReportService.saveRestrictionsWorkflowsUsageReportTask(workflowsUsageTask);
    }
   
    /**
     * Ten header cells, in the same order as the cells written by addUsageReport. Adding or moving
     * a column needs the same change in both methods.
     */
    private void generateHeaders(CSVBuilder csv) {

        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.content_id.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.title.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.space_key.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.permission_type.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.user_key.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.username.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.user_mail.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.group_name.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.restriction_type.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.ancestor_id.header"));
        csv.newLine();
    }

    /**
     * Always writes exactly ten cells so every row lines up with the headers. A missing user fills
     * its three cells with empty strings, and a missing group name gives an empty cell rather than
     * a skipped one.
     */
    private void addUsageReport(CSVBuilder csv, RestrictionsContentWorkflowReportEntry reportEntry) {

        csv.addCell(reportEntry.getContentId().toString());
        csv.addCell(reportEntry.getTitle());
        csv.addCell(reportEntry.getSpaceKey());
        csv.addCell(reportEntry.getPermissionType());

        ConfluenceUser user = reportEntry.getUser();
        csv.addCell(Objects.nonNull(user) ? user.getKey().getStringValue() : "" );
        csv.addCell(Objects.nonNull(user) ? user.getName() : "" );
        csv.addCell(Objects.nonNull(user) ? user.getEmail() : "" );
        csv.addCell(Objects.nonNull(reportEntry.getGroupName()) ? reportEntry.getGroupName() : "");
        // Writes a translated label, choosing the inherited or the explicit text from the entry's
        // flag.
        csv.addCell(reportEntry.isInheritedRestrictions() 
            ? comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.restriction_type.inherited") 
            : comalaI18nBean.getText("com.brineren.restrictionscontent.report.csvexport.restriction_type.explicit"));
        //If is inherited, fill Ancestor Id, if not, keep empty
        csv.addCell(reportEntry.isInheritedRestrictions() ? reportEntry.getAncestorId().toString() : "");
    }

    /**
     * Checks the stored record, then repeatedly re-fetches it and sleeps two seconds until its
     * status is IN_PROGRESS or 180 seconds pass. If the status flips at 5 seconds, the fetches at
     * 0, 2 and 4 miss it and the fetch at 6 sees it. The loop then exits after the sleep, at about
     * 8 seconds.
     */
    private boolean isReportTaskReadyToStart() throws Exception {
        //Get stored WorkflowsUsageTask
        WorkflowsUsageTask storedWorkflowsUsageTask 
            = workflowsUsageReportService.getRestrictionsWorkflowUsageReportTask();

        //Wait till stored WorkflowsUsageTask status is IN PROGRESS, max wait 3 minutes
        LocalDateTime timeLimit = LocalDateTime.now().plusSeconds(180);
        while(!Status.IN_PROGRESS.equals(storedWorkflowsUsageTask.getStatus())
            && TimerUtils.toEpochMilli(LocalDateTime.now()) <= TimerUtils.toEpochMilli(timeLimit)) {
            //Update WorkflowsUsageTask with every loop iteration
            storedWorkflowsUsageTask 
                = workflowsUsageReportService.getRestrictionsWorkflowUsageReportTask();
            // Because the sleep follows the fetch, a newly seen status is acted on two seconds
            // later. An interrupt here throws InterruptedException, which runInternal records as a
            // failure.
            Thread.sleep(2000);
        }

        /*Keep the stored startedAt value so it is preserved when the task is saved
        in the finishTaskProcess method */
        workflowsUsageTask.setStartedAt(storedWorkflowsUsageTask.getStartedAt());

        // The result comes from the last fetched record, so a status that arrives on the final
        // fetch still counts.
        return Status.IN_PROGRESS.equals(storedWorkflowsUsageTask.getStatus());         
    }

    @Override
    public String getName() {
        return "Restrictions content workflows report task";
    }
}
