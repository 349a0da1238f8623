/*
 * Starts, tracks and cancels document activity upgrade work for spaces and single pages. Space
 * upgrades, pre-checks and reverts run as long-running tasks; the UpgradeTask record, with the
 * serialised task id, is saved per space through DocumentActivityUpgradeService and read back on
 * the next launch to decide whether to return it, mark it failed or start a new task. Content
 * upgrades run on the calling thread. Apart from the upgrade service, the task manager and the
 * activity accessor, the collaborators are only handed to the task objects built here.
 */
package com.brineren.confluence.documentActivity.upgrade.manager;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.ContentUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.documentActivity.upgrade.tasks.AbstractPageUpgradeTask;
import com.brineren.confluence.documentActivity.upgrade.tasks.SpaceUpgradeRevertTask;
import com.brineren.confluence.documentActivity.upgrade.tasks.SpaceUpgradeTask;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.documentActivity.usecases.contracts.ValidateDocumentActivity;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;
import com.brineren.workflow.StateService;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SpaceUpgradeManagerImpl implements SpaceUpgradeManager {
    private static final Logger log = LoggerFactory.getLogger(SpaceUpgradeManagerImpl.class);

    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final LongRunningTaskManager longRunningTaskManager;
    private final WorkflowsActivityRecordAccessor workflowsActivityAccessor;
    private final ValidateDocumentActivity validateDocumentActivity;
    private final GenerateDocumentActivity generateDocumentActivity;
    private final PageManager pageManager;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final SupportPresenter templateFileLayoutHelper;
    private final DocumentActivityService documentActivityService;
    private final EventPublisher eventPublisher;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final StateService stateService;
    private final ComalaI18nBean comalaI18nBean;


    public SpaceUpgradeManagerImpl(DocumentActivityUpgradeService documentActivityUpgradeService, @ComponentImport LongRunningTaskManager longRunningTaskManager,
                                   WorkflowsActivityRecordAccessor workflowsActivityAccessor, ValidateDocumentActivity validateDocumentActivity,
                                   GenerateDocumentActivity generateDocumentActivity, @ComponentImport PageManager pageManager,
                                   ReadWriteTransactionService readWriteTransactionService,
                                   SupportPresenter templateFileLayoutHelper,
                                   DocumentActivityService documentActivityService,
                                   @ComponentImport EventPublisher eventPublisher,
                                   StateAccessor stateAccessor, ApprovalAccessor approvalAccessor, StateService stateService,
                                   ComalaI18nBean comalaI18nBean) {
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.longRunningTaskManager = longRunningTaskManager;
        this.workflowsActivityAccessor = workflowsActivityAccessor;
        this.validateDocumentActivity = validateDocumentActivity;
        this.generateDocumentActivity = generateDocumentActivity;
        this.pageManager = pageManager;
        this.readWriteTransactionService = readWriteTransactionService;
        this.templateFileLayoutHelper = templateFileLayoutHelper;
        this.documentActivityService = documentActivityService;
        this.eventPublisher = eventPublisher;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.stateService = stateService;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * The saved record is returned unchanged when a run of the requested mode is in progress, when
     * the space already holds UPGRADE_SUCCESS, or when an upgrade is requested after FAIL; any
     * other state, including no record at all, gets a fresh task.
     */
    @Override
    public UpgradeTask launchSpaceUpgradeTask(Space space, boolean isUpgrade) {
        UpgradeTask upgradeTask = documentActivityUpgradeService.getSpaceUpgrade(space);

        if (upgradeTask != null) {
            // Only the in-progress status of the requested mode matches here; a record in progress
            // for the other mode goes on to the checks below.
            if (Status.getInProgressStatus(isUpgrade).equals(upgradeTask.getStatus())) {
                String taskId = upgradeTask.getLongRunningTaskId();
                // The stored id is the serialised LongTaskId written at launch; it is turned back
                // into a LongRunningTaskId to look the task up for the current workflow user.
                LongRunningTaskId longRunningTaskId = LongRunningTaskId.from(LongTaskId.deserialise(taskId));
                LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(),
                        longRunningTaskId);
                // A null lookup means the task manager no longer holds the task, so the
                // in-progress record is switched to the mode's fail status and saved.
                if (longRunningTask == null) {
                    upgradeTask.setStatus(Status.getFailStatus(isUpgrade));
                    documentActivityUpgradeService.saveSpaceUpgrade(space, upgradeTask);

                    log.error("There is no long running task in progress for the space upgrade/pre-check:" + space.getKey());
                }

                // Either way the caller gets the existing record and no second task is started for
                // this mode.
                return upgradeTask;
            }

            // UPGRADE_SUCCESS blocks both modes, whereas FAIL blocks only a real upgrade, so a
            // pre-check after a failure starts again.
            if (Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus()) ||
                (Status.FAIL.equals(upgradeTask.getStatus()) && isUpgrade)) {
                return upgradeTask;
            }
        }

        // All activity records of the space are read once here, on the calling thread, and handed
        // to the task.
        List<PageActivityRecord> pageActivityRecords = workflowsActivityAccessor.findAllWorkflowActivityBySpace(space.getId());

        upgradeTask = initUpgradeTaskProperties(isUpgrade);
        LongRunningTask preCheckTask = new SpaceUpgradeTask(space, upgradeTask, pageActivityRecords,
                documentActivityUpgradeService, validateDocumentActivity,
                generateDocumentActivity, pageManager, readWriteTransactionService,
                templateFileLayoutHelper, documentActivityService, stateService, stateAccessor, approvalAccessor, eventPublisher, comalaI18nBean, isUpgrade);

        // The task is started under the current workflow user; the returned record shows only its
        // initial state, with progress 0.
        LongRunningTaskId longRunningTaskId = longRunningTaskManager.startLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), preCheckTask);
        // The record is saved only when an id comes back, so a launch that did not start leaves
        // the previously saved record in place while the caller still receives the new in-progress
        // one.
        if (longRunningTaskId != null) {
            upgradeTask.setLongRunningTaskId(longRunningTaskId.asLongTaskId().serialise());
            documentActivityUpgradeService.saveSpaceUpgrade(space, upgradeTask);
        } else {
            log.debug("Space upgrade task did not start, no long running task id was identified for the space upgrade/pre-check:" + space.getKey());
        }

        return upgradeTask;
    }

    /**
     * Calls run() directly instead of going through the long-running task manager, so the caller
     * waits for the result and no task id is stored.
     */
    @Override
    public ContentUpgrade launchContentUpgradeTask(AbstractPage content, boolean isUpgrade) {
        AbstractPageUpgradeTask abstractPageUpgradeTask = new AbstractPageUpgradeTask(content, validateDocumentActivity,
                generateDocumentActivity, readWriteTransactionService, documentActivityService, documentActivityUpgradeService, templateFileLayoutHelper,
                stateService, stateAccessor, approvalAccessor, isUpgrade);

        return abstractPageUpgradeTask.run();
    }

    /**
     * Cancellation only replaces the saved record with a cancel-status one; this method does not
     * touch the long-running task itself.
     */
    @Override
    public void cancelSpaceUpgradeTask(Space space, boolean upgrade){
        documentActivityUpgradeService.saveSpaceUpgrade(space, stopUpgradeTaskProperties(upgrade));
    }

    /**
     * Follows the same pattern as the upgrade launch with REVERT statuses: an in-progress revert
     * is returned, or marked REVERT_FAIL and saved when its task is gone; a NOT_RUN record is
     * returned as is; every other state, including no record, starts a new revert task.
     */
    @Override
    public UpgradeTask launchSpaceRevertTask(Space space) {
        UpgradeTask revertUpgradeTask = documentActivityUpgradeService.getSpaceUpgrade(space);

        if (revertUpgradeTask != null) {
            if (Status.REVERT_IN_PROGRESS.equals(revertUpgradeTask.getStatus())) {
                String taskId = revertUpgradeTask.getLongRunningTaskId();
                LongRunningTaskId longRunningTaskId = LongRunningTaskId.from(LongTaskId.deserialise(taskId));
                LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(),
                        longRunningTaskId);
                if (longRunningTask == null) {
                    revertUpgradeTask.setStatus(Status.REVERT_FAIL);
                    documentActivityUpgradeService.saveSpaceUpgrade(space, revertUpgradeTask);

                    log.error("There is no long running task in progress for the space upgrade/pre-check/revert:" + space.getKey());
                }

                return revertUpgradeTask;
            }

            if (Status.NOT_RUN.equals(revertUpgradeTask.getStatus())) {
                return revertUpgradeTask;
            }
        }

        revertUpgradeTask = initRevertTaskProperties();
        LongRunningTask revertTask = new SpaceUpgradeRevertTask(space, revertUpgradeTask, pageManager,
                documentActivityService, documentActivityUpgradeService, stateAccessor, approvalAccessor, readWriteTransactionService, comalaI18nBean);
        // As with upgrades, the record is saved only when the task manager returns an id.
        LongRunningTaskId longRunningTaskId = longRunningTaskManager.startLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), revertTask);
        if (longRunningTaskId != null) {
            revertUpgradeTask.setLongRunningTaskId(longRunningTaskId.asLongTaskId().serialise());
            documentActivityUpgradeService.saveSpaceUpgrade(space, revertUpgradeTask);
        } else {
            log.debug("Space upgrade revert task did not start, no long running task id was identified for the space upgrade/pre-check/revert:" + space.getKey());
        }

        // Reached on every path that starts a revert or tries to, whether or not an id came back.
        log.debug("There is no upgrade processed for the space:" + space.getKey());

        return revertUpgradeTask;
    }

    /**
     * Fields follow the declaration order of UpgradeTask; the start time is the local clock as
     * epoch milliseconds, progress starts at 0 and the task id is filled in after the task manager
     * returns one.
     */
    private UpgradeTask initRevertTaskProperties() {
        return new UpgradeTask(Status.REVERT_IN_PROGRESS, TimerUtils.toEpochMilli(LocalDateTime.now()),
                null, null, 0, null, null, null);
    }

    /**
     * Same layout as the revert record, but the status is the in-progress value for the requested
     * mode.
     */
    private UpgradeTask initUpgradeTaskProperties(boolean upgrade) {
        return new UpgradeTask(Status.getInProgressStatus(upgrade), TimerUtils.toEpochMilli(LocalDateTime.now()),
                null, null, 0, null, null, null);
    }

    /**
     * Unlike UpgradeTask.cancelUpgradeTask, this builds a new record, so progress stays null
     * rather than 0 and the previous task id is dropped as well.
     */
    private UpgradeTask stopUpgradeTaskProperties(boolean upgrade){
        return new UpgradeTask(Status.getCancelStatus(upgrade),
                null, null, null, null, null, null, null);
    }

}
