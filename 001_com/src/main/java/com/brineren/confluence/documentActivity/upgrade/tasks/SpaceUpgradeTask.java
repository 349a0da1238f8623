/*
 * Runs a document-activity pre-check or upgrade for one Confluence space as a long-running task.
 * It first waits for the stored upgrade record to reach its in-progress status. Then, inside one
 * read-write transaction, it walks the space's page activity records in parallel and generates and
 * validates activities for each page. In upgrade mode it also queues activities, published states
 * and approval checks as futures and persists them in three sequential phases. Page errors,
 * messages or a user cancel end the callback with an exception, and the resulting status decides
 * the support file, the progress outcome and the saved record.
 */
package com.brineren.confluence.documentActivity.upgrade.tasks;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordOrigin;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;
import com.brineren.confluence.documentActivity.upgrade.events.SpacePreCheckedEvent;
import com.brineren.confluence.documentActivity.upgrade.events.SpaceUpgradedEvent;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.documentActivity.upgrade.support.commands.UpgradeLog;
import com.brineren.confluence.documentActivity.upgrade.support.model.UpgradeLogData;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.usecases.contracts.ValidateDocumentActivity;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.workflow.StateService;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The isUpgrading flag picks between pre-check mode, which only counts the entries that would be
 * created, and upgrade mode, which also writes them. The flag is passed to every Status lookup, so
 * each mode compares against its own status values.
 */
public class SpaceUpgradeTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(SpaceUpgradeTask.class);

    private final Space space;

    /**
     * In-memory upgrade record whose status, start time, duration and error count are set here and
     * saved at the end of runInternal; it is separate from the stored copy that is reread while
     * polling and checking for a cancel.
     */
    private final UpgradeTask upgradeTask;
    /**
     * Records of the pages to process; a null or empty list skips the transaction entirely and
     * counts as success.
     */
    private final List<PageActivityRecord> pageActivityRecords;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final ValidateDocumentActivity validateDocumentActivity;
    private final GenerateDocumentActivity generateDocumentActivity;
    private final PageManager pageManager;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final DocumentActivityService documentActivityService;
    private final StateService stateService;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final EventPublisher eventPublisher;
    private final ComalaI18nBean comalaI18nBean;
    private final boolean isUpgrading;
    private final UpgradeLog upgradeLog;

    public SpaceUpgradeTask(Space space, UpgradeTask upgradeTask, List<PageActivityRecord> pageActivityRecords,
            DocumentActivityUpgradeService documentActivityUpgradeService,
            ValidateDocumentActivity validateDocumentActivity, GenerateDocumentActivity generateDocumentActivity,
            PageManager pageManager, ReadWriteTransactionService readWriteTransactionService,
            SupportPresenter templateFileLayoutHelper, DocumentActivityService documentActivityService,
            StateService stateService, StateAccessor stateAccessor, ApprovalAccessor approvalAccessor,
            EventPublisher eventPublisher, ComalaI18nBean comalaI18nBean, boolean isUpgrading) {
        this.space = space;
        this.upgradeTask = upgradeTask;
        this.isUpgrading = isUpgrading;
        this.pageActivityRecords = pageActivityRecords;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.validateDocumentActivity = validateDocumentActivity;
        this.generateDocumentActivity = generateDocumentActivity;
        this.pageManager = pageManager;
        this.readWriteTransactionService = readWriteTransactionService;
        this.documentActivityService = documentActivityService;
        this.stateService = stateService;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.eventPublisher = eventPublisher;
        this.comalaI18nBean = comalaI18nBean;
        // Only the upgrade log keeps the support presenter; the constructor stores no other
        // reference to it.
        this.upgradeLog = new UpgradeLog(templateFileLayoutHelper);
    }

    @Override
    public String getName() {
        // The task name shown to users is resolved through the i18n bean on each call rather than
        // stored.
        return comalaI18nBean.getText("brineren.awp.global.workflows.upgrade.checks.checkup.task");
    }

    @Override
    protected void runInternal() {
        // Used for the recorded duration on the fail and success paths only; a cancelled task gets
        // no duration.
        Instant startedAt = Instant.now();
        // Synchronized because handleError and the error-page list are written from parallel
        // stream workers.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        List<Long> pagesWithErrors = Collections.synchronizedList(new ArrayList<>());
        // Set by a worker or a persistence phase just before it throws, so the outer catch can
        // tell a user cancel apart from a failure.
        AtomicBoolean cancelledByUser = new AtomicBoolean(false);
        try {
            // Clear the space base folder
            SupportPackageFile.deleteSpaceBaseFolder(space.getKey());
            // If the stored status does not reach in-progress within the polling window, no page
            // is touched and the task is marked failed.
            if (isUpgradeTaskReadyToStart(isUpgrading)) {   // Waits until the stored task is in progress
                if (pageActivityRecords != null && !pageActivityRecords.isEmpty()) {
                    log.debug("Upgrade task started for space " + space.getKey() + ", containing " + pageActivityRecords.size() + " pages with activity");
                    // Scanning and persistence share this single transaction; any exception thrown
                    // from the callback leaves it and reaches the outer catch, which sets a fail
                    // or cancel status.
                    readWriteTransactionService.executeInReadWriteTransaction(() -> {
                        AtomicLong totalDocActEntries = new AtomicLong(0);
                        AtomicLong recordsProcessed = new AtomicLong(0);
                        // Most futures just wrap a value already computed on the worker thread;
                        // only the approval-check future does real work asynchronously, on the
                        // common fork-join pool.
                        List<CompletableFuture> activitiesToStore = Collections.synchronizedList(new ArrayList<>());
                        List<CompletableFuture> latestFinalStatesToStore = Collections.synchronizedList(new ArrayList<>());
                        // Keyed by page so that the persistence phase knows which content each
                        // approval list belongs to.
                        Map<AbstractPage,CompletableFuture> latestApprovalChecksBeforeFinalStateToStore = Collections.synchronizedMap(new HashMap<>());
                        int totalActivities = pageActivityRecords.size();
                        // Before each record the stored task is reread in its own transaction; a
                        // RuntimeException thrown here stops the parallel stream and propagates
                        // out of the transaction callback.
                        pageActivityRecords.stream().parallel().forEach(page -> {
                            if (hasBeenCancelledByUser(space, isUpgrading)) {
                                cancelledByUser.set(true);
                                throw new RuntimeException("The upgrade task for the space " + space.getKey() + " has been cancelled by the user");
                            }
                            Long pageId = page.getPageId();
                            boolean successfulValidation = false;
                            AbstractPage content = pageManager.getAbstractPage(pageId);
                            if (content != null) {
                                try {
                                    // A page that already has document activity counts as
                                    // validated and is skipped, so a rerun creates no duplicate
                                    // entries.
                                    if (!documentActivityService.getById(content).isEmpty()) {
                                        log.debug(MessageFormat.format("Page {0} already upgraded: skipping.", content.getId()));
                                        successfulValidation = true;
                                    } else {
                                        log.debug(MessageFormat.format("Page {0} pre-check processing...", content.getId()));
                                        List<Activity> activities = generateDocumentActivity.generate(content);
                                        // The validator receives a per-page path from
                                        // SupportPackageFile under this space's folder, which was
                                        // cleared at the start of runInternal.
                                        successfulValidation = validateDocumentActivity.validate(content, activities, true, SupportPackageFile.getDataBasePath(this.space.getKey(), content.getId()));
                                        if (successfulValidation) {
                                            if (!isUpgrading) {
                                                // Only pre-check mode accumulates this count; in
                                                // upgrade mode the total published with
                                                // SpacePreCheckedEvent stays 0.
                                                totalDocActEntries.addAndGet(activities.size());
                                            } else {
                                                activitiesToStore.add(CompletableFuture.supplyAsync(() -> activities));
                                                // The published state may be null; then no final
                                                // state is queued, but the previous-state lookup
                                                // below still receives the null.
                                                PageState publishedState = (PageState) stateService.getPublishedState(content);
                                                if (publishedState != null) {
                                                    latestFinalStatesToStore.add(CompletableFuture.supplyAsync(() -> publishedState));
                                                }
                                                // Retrieve the latest approval checks which led to the final state of the page and store them
                                                PageState previousStateToFinalState = stateAccessor.getPreviousStateToFinalState(content, publishedState);
                                                if (previousStateToFinalState != null) {
                                                    // The approval lookup runs later on another thread;
                                                    // its result is awaited in
                                                    // saveLatestApprovalChecksBeforeFinalState.
                                                    latestApprovalChecksBeforeFinalStateToStore.put(content, CompletableFuture.supplyAsync(() -> approvalAccessor.getApprovalsPriorToLatestPublishedState(content, previousStateToFinalState)));
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // The exception and its stack trace go into messages, and
                                    // successfulValidation stays false, so the page is also listed
                                    // in pagesWithErrors; the stream continues with the other
                                    // pages.
                                    handleError(messages, MessageFormat.format("Content of id {0} failed during the validation", pageId), e);
                                }
                            } else {
                                // A record pointing to missing content is reported as an error and
                                // its id is added to pagesWithErrors.
                                handleError(messages, MessageFormat.format("Content of id {0} does not exist", pageId), null);
                            }
                            recordsProcessed.addAndGet(1);
                            if (isUpgrading) {
                                // In upgrade mode the scan fills 0–40 percent with integer
                                // division, e.g. 10 of 50 records gives 10*40/50 = 8; pre-check
                                // mode uses the two-argument overload to cover the whole bar.
                                progress.setPercentage((recordsProcessed.intValue() * 40) / totalActivities);
                                setProgressStatus(1, (long) totalActivities, (long) recordsProcessed.intValue());
                            } else {
                                this.progress.setPercentage(recordsProcessed.intValue(), pageActivityRecords.size());
                            }
                            if (!successfulValidation) {
                                pagesWithErrors.add(pageId);
                            }
                            log.debug(MessageFormat.format("Page {0} pre-check process finished successfully: {1}.", pageId, successfulValidation));
                        });
                        // Persistence starts only after every record has been scanned without a
                        // cancel, and it runs before the success check below.
                        if (isUpgrading) {
                            performDBPersistence(activitiesToStore, latestFinalStatesToStore, latestApprovalChecksBeforeFinalStateToStore, cancelledByUser);
                        }
                        // Published in both modes after persistence, so an upgrade run can still
                        // throw after this event has gone out.
                        eventPublisher.publish(new SpacePreCheckedEvent(space.getKey(), totalDocActEntries.get()));
                        // if it has any error it will cause a rollback action
                        if (pagesWithErrors.isEmpty() && messages.isEmpty()) {
                            // Success needs both an empty error-page list and no messages at all,
                            // since a page can add messages without landing in pagesWithErrors
                            // only through paths that also add it; either one non-empty forces the
                            // throw.
                            upgradeTask.setStatus(Status.getSuccessStatus(isUpgrading));
                        } else {
                            if (!pagesWithErrors.isEmpty()) {
                                handleError(messages, MessageFormat.format("Space {0} Upgrade task failed for these pages: {1} ..., forcing rollback.", space.getKey(), pagesWithErrors), null);
                            }
                            // The exception carries no message; the outer catch logs it and sets
                            // the fail status with the error-page count.
                            throw new RuntimeException();
                        }
                        return null;
                    });
                } else {
                    log.debug("There is no page with activity for the space:" + space.getKey());
                    // With nothing to process the space is marked successful directly, outside any
                    // transaction.
                    upgradeTask.setStatus(Status.getSuccessStatus(isUpgrading));
                }
            } else {
                upgradeTask.setStatus(Status.getFailStatus(isUpgrading));
                handleError(messages, MessageFormat.format("Error starting the long running task for the space {0}", space.getKey()), null);
            }
        } catch (Exception e) {
            // Every exception ends up here, including the cancel exceptions thrown by workers and
            // persistence phases.
            handleError(messages, "Error during the activities upgrade.", e);
            if (cancelledByUser.get()) {
                upgradeTask.setStatus(Status.getCancelStatus(isUpgrading));
            } else {
                // Records how many pages had failed when processing stopped; a cancelled run
                // leaves the error count untouched.
                upgradeTask.setNumErrors(pagesWithErrors.size());
                upgradeTask.setStatus(Status.getFailStatus(isUpgrading));
            }
        }
        // Generate support file
        if (Status.getFailStatus(isUpgrading).equals(upgradeTask.getStatus())) {
            try {
                if (!messages.isEmpty()) {
                    upgradeLog.generateSupportFile(
                            UpgradeLogData.builder()
                                    .messages(messages)
                                    .build(),
                            SupportPackageFile.generateSpaceBaseFolder(space.getKey()));
                }
            } catch (IOException e) {
                // An IOException here is logged without its stack trace, and the task still
                // completes as failed.
                log.error("Error generating the space support zip.");
            }
            upgradeTask.setDuration(TimerUtils.getDuration(startedAt));
            this.progress.setCompletedSuccessfully(false);
        } else if (Status.getSuccessStatus(isUpgrading).equals(upgradeTask.getStatus())) {
            upgradeTask.setDuration(TimerUtils.getDuration(startedAt));
            this.progress.setCompletedSuccessfully(true);
        } else if (Status.getCancelStatus(isUpgrading).equals(upgradeTask.getStatus()))  {
            this.progress.setCompletedSuccessfully(false);
            upgradeTask.cancelUpgradeTask(isUpgrading);
        }
        // Progress is forced to 100 for every outcome, including a status that matches none of the
        // branches above.
        this.progress.setPercentage(100);
        // The record is saved in every outcome so the stored status reflects how the run ended.
        documentActivityUpgradeService.saveSpaceUpgrade(space, upgradeTask);
        if (isUpgrading) {
            // Only upgrade mode announces completion; pre-check mode published its event from
            // inside the transaction.
            eventPublisher.publish(new SpaceUpgradedEvent());
        }
        log.debug("Upgrade task finished for space " + space.getKey());
    }

    /**
     * Each error adds its message and, when an exception is given, the full stack trace as a
     * second entry, so one failure can add two lines to the support file.
     */
    private void handleError(List<String> messages, String message, Exception ex) {
        messages.add(message);
        if (ex != null) {
            messages.add(ExceptionUtils.getStackTrace(ex));
        }

        if (ex != null) {
            log.error(message, ex);
        } else {
            log.error(message);
        }
    }

    /**
     * Reads the stored record in its own read-write transaction; a null record counts as not
     * cancelled. It runs once per page and once per persisted item, so each of those costs one
     * extra read.
     */
    private boolean hasBeenCancelledByUser(Space space, boolean upgrade) {
        return readWriteTransactionService.executeInReadWriteTransaction(() -> {
            UpgradeTask upgradeTask = documentActivityUpgradeService.getSpaceUpgrade(space);
            return upgradeTask != null && Status.getCancelStatus(upgrade).equals(upgradeTask.getStatus());
        });
    }

    /**
     * Polls the stored record every two seconds until it reaches in-progress or 180 seconds have
     * passed; a record already in progress returns at once without sleeping. The stored start time
     * is copied into the in-memory record whatever the outcome.
     */
    private boolean isUpgradeTaskReadyToStart(boolean upgrade) throws InterruptedException {
        UpgradeTask upgradeTaskStored = documentActivityUpgradeService.getSpaceUpgrade(space);
        LocalDateTime timeLimit = LocalDateTime.now().plusSeconds(180);
        while (!Status.getInProgressStatus(upgrade).equals(upgradeTaskStored.getStatus()) && TimerUtils.toEpochMilli(LocalDateTime.now()) <= TimerUtils.toEpochMilli(timeLimit)) {
            upgradeTaskStored = documentActivityUpgradeService.getSpaceUpgrade(space);
            Thread.sleep(2000);
        }
        upgradeTask.setStartedAt(upgradeTaskStored.getStartedAt());

        return Status.getInProgressStatus(upgrade).equals(upgradeTaskStored.getStatus());
    }

    /**
     * Stores the queued activities one page at a time, checking for a cancel before each page.
     * Progress moves through 40–80 percent, e.g. 5 of 20 pages gives 5*40/20+40 = 50. Checked
     * exceptions from get() are rethrown unchecked so that they abort the surrounding transaction.
     */
    private void saveActivitiesInAO(List<CompletableFuture> activitiesToStore, AtomicBoolean cancelRequest) {
        AtomicLong records = new AtomicLong(0);
        int totalActivities = activitiesToStore.size();
        log.debug("Number of pages to store activities:" + totalActivities);
        activitiesToStore.forEach(elem -> {
           try {
               if (hasBeenCancelledByUser(space, isUpgrading)) {
                   cancelRequest.set(true);
                   throw new RuntimeException("The upgrade task for the space " + space.getKey() + " has been cancelled by the user");
               }
               List<Activity> activities = (List<Activity>) elem.get();
               if (activities != null && activities.size() > 0) {
                   // The page id in the log line comes from the target of the first activity in
                   // the list.
                   log.debug("Storing doc activity entries in database for page {} ...", activities.get(0).getTarget().getTargetId());
                   activities.forEach(act -> {
                       // Every entry is tagged with the upgrade origin, which separates it from
                       // activity recorded during normal use.
                       documentActivityService.create(act, ActivityRecordOrigin.ORIGIN_UPGRADE);
                   });
               }
               records.addAndGet(1);
               progress.setPercentage((records.intValue() * 40) / activitiesToStore.size() + 40);
               setProgressStatus(2, (long) totalActivities, records.longValue());
           } catch (InterruptedException | ExecutionException e) {
               throw new RuntimeException(e);
           }
        });
    }

    /**
     * Writes each queued published state against its own page, checking for a cancel before each
     * one. Progress covers 80–90 percent, e.g. 3 of 6 states gives 3*10/6+80 = 85.
     */
    private void saveLatestFinalStates(List<CompletableFuture> statesToStore, AtomicBoolean cancelRequest) {
        AtomicLong records = new AtomicLong(0);
        int totalStates = statesToStore.size();
        log.debug("Number of published states to store:" + totalStates);
        statesToStore.forEach(state -> {
            try {
                if (hasBeenCancelledByUser(space, isUpgrading)) {
                    cancelRequest.set(true);
                    throw new RuntimeException("The upgrade task for the space " + space.getKey() + " has been cancelled by the user");
                }
                PageState publishedState = (PageState) state.get();
                // Only non-null states were queued, so the value read from the future always has a
                // page to log and store.
                log.debug("Storing published state in database for page {} ...", publishedState.getPage());
                stateAccessor.setLatestFinalState(publishedState.getPage(), publishedState);
                records.addAndGet(1);
                progress.setPercentage((records.intValue() * 10) / statesToStore.size() + 80);
                setProgressStatus(3, (long) totalStates, records.longValue());
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Saves the approval checks that led to each page's latest published state, checking for a
     * cancel before each page. Progress again maps onto 80–90 percent, e.g. 2 of 4 pages gives
     * 2*10/4+80 = 85.
     */
    private void saveLatestApprovalChecksBeforeFinalState(Map<AbstractPage, CompletableFuture> approvalChecksToStore, AtomicBoolean cancelRequest) {
        AtomicLong records = new AtomicLong(0);
        int totalApprovalChecks = approvalChecksToStore.size();
        log.debug("Number of latest approval checks before published state to store:" + totalApprovalChecks);
        approvalChecksToStore.forEach((content, approvalChecks) -> {
            try {
                if (hasBeenCancelledByUser(space, isUpgrading)) {
                    cancelRequest.set(true);
                    throw new RuntimeException("The upgrade task for the space " + space.getKey() + " has been cancelled by the user");
                }
                // Blocks until the asynchronous approval lookup finishes; an exception from that
                // lookup arrives here as an ExecutionException.
                List<ApprovalCheck> approvals = (List<ApprovalCheck>) approvalChecks.get();
                // A null or empty list writes nothing, but the page still counts toward progress.
                if (null != approvals && !approvals.isEmpty()) {
                    log.debug("Storing pre-latest approval check in database for page {} ...", content.getId());
                    approvalAccessor.saveApprovalChecksBeforeLastFinalState(content, approvals.toArray(new ApprovalCheck[approvals.size()]));
                }
                records.addAndGet(1);
                progress.setPercentage((records.intValue() * 10) / approvalChecksToStore.size() + 80);
                setProgressStatus(4, (long) totalApprovalChecks, records.longValue());
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Runs the three save phases in a fixed order: activities, then published states, then
     * approval checks. A cancel or failure in one phase throws and skips the phases after it.
     */
    private void performDBPersistence(List<CompletableFuture> activitiesToStore, List<CompletableFuture> latestFinalStatesToStore, Map<AbstractPage,CompletableFuture> latestApprovalChecksBeforeFinalStateToStore, AtomicBoolean cancelledByUser) {
        log.debug("Starting database storage: AO activities saving.");
        saveActivitiesInAO(activitiesToStore, cancelledByUser);
        log.debug("Finished database storage: AO activities saving.");
        log.debug("Starting database storage: Published state content property.");
        saveLatestFinalStates(latestFinalStatesToStore, cancelledByUser);
        log.debug("Finished database storage: Published state content property.");
        log.debug("Starting database storage: Latest approval check before published state content property.");
        saveLatestApprovalChecksBeforeFinalState(latestApprovalChecksBeforeFinalStateToStore, cancelledByUser);
        log.debug("Finishing database storage: Latest approval check before published state content property.");
    }

    /**
     * The phase number selects one of the i18n keys phase1 to phase4 (scan, activities, states,
     * approval checks), followed by a processed-of-total text built from the two counts.
     */
    private void setProgressStatus(int phase, Long totalRecords, Long recordsProcessed) {
        progress.setStatus(comalaI18nBean.getText("brineren.awp.global.workflows.upgrade.checks.phase" + phase) + ": "
                + comalaI18nBean.getText("brineren.awp.global.workflows.upgrade.checks.phase.records", new String[]{recordsProcessed.toString(), totalRecords.toString()}));
    }
}
