package com.brineren.confluence.documentActivity.upgrade.tasks;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.ApprovalAccessor;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Long running task that removes a space's upgraded data. It always ends with the task status
 * NOT_RUN or REVERT_FAIL, saved together with the duration.
 */
public class SpaceUpgradeRevertTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(SpaceUpgradeRevertTask.class);

    private final Space space;
    private final UpgradeTask revertTask;
    private final PageManager pageManager;
    private final DocumentActivityService documentActivityService;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final ComalaI18nBean comalaI18nBean;

    /**
     * Constructor for the SpaceUpgradeRevertTask. The execution removes the upgraded data of the space and sets it as NOT_RUN
     *
     * @param space                          Space to be reverted
     * @param task Revert task to be done
     * @param pageManager                    PageManager
     * @param documentActivityService        Document activity service
     * @param documentActivityUpgradeService Document activity upgrade service
     * @param stateAccessor                  State Accessor
     * @param approvalAccessor               Approval accessor
     * @param readWriteTransactionService    Transaction service
     * @param comalaI18nBean i18n bean
     */
    public SpaceUpgradeRevertTask(Space space, UpgradeTask task, @ComponentImport PageManager pageManager, DocumentActivityService documentActivityService,
                                  DocumentActivityUpgradeService documentActivityUpgradeService, StateAccessor stateAccessor,
                                  ApprovalAccessor approvalAccessor, ReadWriteTransactionService readWriteTransactionService, ComalaI18nBean comalaI18nBean) {
        this.space = space;
        this.revertTask = task;
        this.pageManager = pageManager;
        this.documentActivityService = documentActivityService;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.readWriteTransactionService = readWriteTransactionService;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * Reverts the space upgrade and reports the progress of the long running task
     */
    protected void runInternal() {
        Instant startedAt = Instant.now();
        try {// -- Step 1: Check first that the revert task is marked as in progress before deleting data
            // Data is only deleted once the stored task shows REVERT_IN_PROGRESS; otherwise the
            // revert fails without touching anything.
            if (isRevertTaskReadyToStart()) {
                log.debug("Upgrade Revert task started for space " + space.getKey());
                Collection<Long> pageIds = pageManager.getPageIds(space);
                // A space with no pages still ends as NOT_RUN, and no deletion runs for it.
                if (pageIds.isEmpty()) {
                    log.debug("No pages found for space " + space.getKey());
                } else {
                    // Run this operation in a read/write transaction
                    readWriteTransactionService.executeInReadWriteTransaction(() -> {
                        // -- Step 2: Delete all the previous data in the tables
                        documentActivityService.deleteBySpace(space.getId());
                        // Activity records are deleted once by space id; final states and approval
                        // checks are removed page by page. All of it runs in a single transaction.
                        pageIds.forEach(pageId -> {
                            stateAccessor.removeLatestFinalState(pageManager.getPage(pageId));
                            approvalAccessor.removeApprovalChecksBeforeLastFinalState(pageManager.getPage(pageId));
                        });
                        return null;
                    });
                }

                // Update the space state
                revertTask.setStatus(Status.NOT_RUN);
            } else {
                // The revert task was not marked as in progress in time
                log.error("Error starting the long running task for the space " + space.getKey());
                revertTask.setStatus(Status.REVERT_FAIL);
            }
        } catch (Exception e) {
            // Any exception, including an interrupt while waiting, ends the revert as REVERT_FAIL.
            log.error("Failed to revert the space upgrade for space " + space.getKey(), e);
            revertTask.setStatus(Status.REVERT_FAIL);
            revertTask.setDuration(TimerUtils.getDuration(startedAt));
            progress.setCompletedSuccessfully(false);
        }
        // -- Step 3: set the long running task status depending if it has been failed or successful
        if (Status.REVERT_FAIL.equals(revertTask.getStatus())) {
            progress.setCompletedSuccessfully(false);
        } else if (Status.NOT_RUN.equals(revertTask.getStatus())) {
            progress.setCompletedSuccessfully(true);
        }

        // The duration includes the time spent waiting for the in-progress status. It is saved
        // whatever the outcome.
        revertTask.setDuration(TimerUtils.getDuration(startedAt));
        documentActivityUpgradeService.saveSpaceUpgrade(space, revertTask);

        progress.setPercentage(100);
        log.debug("Upgrade Revert task finished for space " + space.getKey());
    }

    /**
     * Reads the stored task, then re-reads every 2 seconds for up to 3 * 60 = 180 seconds, about
     * 90 reads, until it shows REVERT_IN_PROGRESS. startedAt is copied from the last read even
     * when the wait times out.
     */
    private boolean isRevertTaskReadyToStart() throws InterruptedException {
        // Wait up to three minutes for the stored revert task to be marked as in progress
        boolean isUpgradeTaskRunning;
        UpgradeTask revertTaskStored = documentActivityUpgradeService.getSpaceUpgrade(space);
        LocalDateTime timeLimit = LocalDateTime.now().plusSeconds(3 * 60);
        while (!Status.REVERT_IN_PROGRESS.equals(revertTaskStored.getStatus()) && TimerUtils.toEpochMilli(LocalDateTime.now()) <= TimerUtils.toEpochMilli(timeLimit)
                ) {
            revertTaskStored = documentActivityUpgradeService.getSpaceUpgrade(space);
            Thread.sleep(2000L);
        }

        revertTask.setStartedAt(revertTaskStored.getStartedAt());
        isUpgradeTaskRunning = Status.REVERT_IN_PROGRESS.equals(revertTaskStored.getStatus());

        return isUpgradeTaskRunning;
    }

    /**
     * Returns the name of the long running task
     *
     * @return Name of the task
     */
    @Override
    public String getName() {
        // The displayed name comes from the i18n bundle, so it follows the user's locale.
        return comalaI18nBean.getText("brineren.awp.global.workflows.upgrade.revert.task");
    }
}
