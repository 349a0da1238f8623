/*
 * Runs as a Confluence long-running task that builds the page workflows CSV, one row per active
 * page workflow across all current spaces, and stores the outcome in the shared
 * WorkflowsUsageTask. runInternal deletes the old page folder, then waits up to three minutes for
 * the stored task record to read IN_PROGRESS; if it never does, the task is marked FAIL.
 * Otherwise, inside one read-write transaction it writes the header row, walks each current space
 * key, resolves it to a Space and appends that space's entries, advancing progress per space.
 * Afterwards it writes the CSV file and, in every case, sets progress to 100, records the duration
 * and saves the task.
 */
package com.brineren.confluence.workflow.usage.task;

import com.atlassian.confluence.api.model.Expansion;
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
import com.brineren.confluence.workflow.usage.download.commands.PageWorkflowsCSV;
import com.brineren.confluence.workflow.usage.download.model.PageWorkflowsCSVData;
import com.brineren.confluence.workflow.usage.model.PageWorkflowReportEntry;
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

public class PageWorkflowReportTask extends ConfluenceAbstractLongRunningTask
{

    private static final Logger log = LoggerFactory.getLogger(PageWorkflowReportTask.class);
    private final SpaceManager spaceManager;
    private final SpaceService spaceService;
    private final WorkflowsUsageReportService workflowsUsageReportService;
    private final ComalaI18nBean comalaI18nBean;
    private final ReadWriteTransactionService readWriteTransactionService;
    /**
     * Built in the constructor from the SupportPresenter; writes the finished CSV into the
     * generated page folder.
     */
    private final PageWorkflowsCSV pageWorkflowsCSV;

    /**
     * The caller's model; this task sets its start time, status and duration and saves it when
     * done.
     */
    private final WorkflowsUsageTask workflowsUsageTask;

    public PageWorkflowReportTask(SpaceManager spaceManager, SpaceService spaceService, WorkflowsUsageReportService workflowsUsageReportService,
                                  ComalaI18nBean comalaI18nBean, ReadWriteTransactionService readWriteTransactionService, SupportPresenter supportPresenter, WorkflowsUsageTask workflowsUsageTask)
    {
        this.spaceManager = spaceManager;
        this.spaceService = spaceService;
        this.workflowsUsageReportService = workflowsUsageReportService;
        this.comalaI18nBean = comalaI18nBean;
        this.readWriteTransactionService = readWriteTransactionService;
        this.pageWorkflowsCSV = new PageWorkflowsCSV(supportPresenter);
        this.workflowsUsageTask = workflowsUsageTask;
    }

    @Override
    protected void runInternal()
    {
        Instant startedAt = Instant.now();
        try
        {
            // Old report files are removed before waiting, so a failed run leaves no previous CSV
            // behind.
            WorkflowsUsagePackageFile.deleteFolder(WorkflowsUsagePackageFile.getWorkflowsUsageBasePath("page"));

            // false means the stored record did not reach IN_PROGRESS within three minutes;
            // nothing is built and the task ends as FAIL.
            if (isReportTaskReadyToStart()) {

                CSVBuilder csv = new CSVBuilder();

                // An exception from any space is rethrown as a RuntimeException, leaves the
                // transaction and reaches the outer catch, so one failing space fails the whole
                // report and no file is written.
                readWriteTransactionService.executeInReadWriteTransaction(() ->
                {
                    AtomicLong recordsProcessed = new AtomicLong(0);
                    generateHeaders(csv);
                    progress.setStatus(Status.IN_PROGRESS.getValue());
                    // The collection size is the denominator for progress; an empty collection
                    // skips the loop, so the division below never sees zero and the CSV holds only
                    // headers.
                    Collection<String> activeSpaceKeys = spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT);

                    for (String spaceKey: activeSpaceKeys)
                    {
                        // The key is looked up through the content API with no expansions; a key
                        // that resolves to no space is skipped but still counted towards progress.
                        Space space = spaceService.find(new Expansion[0]).withKeys(spaceKey).fetch().orElse(null);

                        if (space != null)
                        {
                            try
                            {
                                List<PageWorkflowReportEntry> pageWorkflowReportEntries = workflowsUsageReportService.getActivePageWorkflowReportsBySpace(space);
                                if (!pageWorkflowReportEntries.isEmpty())
                                {
                                    pageWorkflowReportEntries.forEach(usageReport -> {
                                        addUsageReport(csv, usageReport);
                                        csv.newLine();
                                    });
                                }
                            } catch (Exception e)
                            {
                                log.error(e.getMessage(), e);
                                throw new RuntimeException(e);
                            }
                        }
                        recordsProcessed.incrementAndGet();
                        // Progress runs from 0 to 90 as spaces are handled, e.g. after the 2nd of
                        // 4 spaces 2*90/4 gives 45; the last 10 points are left for writing the
                        // file and finishing.
                        progress.setPercentage(recordsProcessed.intValue()*90/activeSpaceKeys.size()); // we keep 100% as the final state
                    }
                    return null;
                });

                // Written only after the transaction has returned, into a folder generated at the
                // same base path that was deleted at the start.
                pageWorkflowsCSV.generateSupportFile(PageWorkflowsCSVData.builder().csv(csv.get()).build(), SupportPackageFile.generateFolder(WorkflowsUsagePackageFile.getWorkflowsUsageBasePath("page")));
                progress.setCompletedSuccessfully(true);
                progress.setStatus(Status.SUCCESS.getValue());
                workflowsUsageTask.setStatus(Status.SUCCESS);
            }
            else
            {
                progress.setCompletedSuccessfully(false);
                progress.setStatus(Status.FAIL.getValue());
                workflowsUsageTask.setStatus(Status.FAIL);
            }
        }
        catch (Exception ex)
        {
            // Catches failures while deleting, while waiting (including an interrupted sleep),
            // inside the transaction and while writing the file.
            progress.setCompletedSuccessfully(false);
            progress.setStatus(Status.FAIL.getValue());
            workflowsUsageTask.setStatus(Status.FAIL);
            log.error(ex.getMessage(), ex);
        }
        // Reached after success and failure alike, so the saved task always has a final status and
        // duration; the duration includes the waiting time.
        progress.setPercentage(100);
        workflowsUsageTask.setDuration(TimerUtils.getDuration(startedAt));
        workflowsUsageReportService.savePageWorkflowsUsageReportTask(workflowsUsageTask);
    }

    private void generateHeaders(CSVBuilder csv)
    {
        csv.addCell(comalaI18nBean.getText("com.brineren.pageworkflows.report.csvexport.spacename.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.pageworkflows.report.csvexport.spacekey.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.pageworkflows.report.csvexport.workflowname.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.pageworkflows.report.csvexport.pagetitle.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.pageworkflows.report.csvexport.pageid.header"));
        csv.addCell(comalaI18nBean.getText("com.brineren.pageworkflows.report.csvexport.markup.header"));
        csv.newLine();
    }

    /**
     * Cell order must match generateHeaders: space name, space key, workflow name, page title,
     * page id, markup.
     */
    private void addUsageReport(CSVBuilder csv, PageWorkflowReportEntry reportEntry)
    {
        csv.addCell(reportEntry.getPageWorkflowInstance().getSpaceName());
        csv.addCell(reportEntry.getPageWorkflowInstance().getSpaceKey());
        csv.addCell(reportEntry.getPageWorkflowInstance().getWorkflowName());
        csv.addCell(reportEntry.getPageWorkflowInstance().getPageTitle());
        csv.addCell(reportEntry.getPageWorkflowInstance().getPageId().toString());
        csv.addCell(reportEntry.getPageWorkflowInstance().getMarkup());
    }

    public String getName()
    {
        return "Page workflows report task";
    }


    /**
     * Polls the stored page task, sleeping 2 seconds between reads, until its status is
     * IN_PROGRESS or three minutes pass; a record already IN_PROGRESS returns without sleeping.
     * The stored start time is copied into the model, and the result is whether IN_PROGRESS was
     * reached.
     */
    private boolean isReportTaskReadyToStart() throws Exception {
        WorkflowsUsageTask storedWorkflowsUsageTask = workflowsUsageReportService.getPageWorkflowsUsageReportTask();
        LocalDateTime timeLimit = LocalDateTime.now().plusSeconds(3*60);

        while (!Status.IN_PROGRESS.equals(storedWorkflowsUsageTask.getStatus()) && TimerUtils.toEpochMilli(LocalDateTime.now()) <= TimerUtils.toEpochMilli(timeLimit)) {
            storedWorkflowsUsageTask = workflowsUsageReportService.getPageWorkflowsUsageReportTask();
            Thread.sleep(2000);
        }

        workflowsUsageTask.setStartedAt(storedWorkflowsUsageTask.getStartedAt());
        return Status.IN_PROGRESS.equals(storedWorkflowsUsageTask.getStatus());
    }

}
