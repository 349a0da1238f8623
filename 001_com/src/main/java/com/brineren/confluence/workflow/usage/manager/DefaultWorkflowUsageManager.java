/*
 * Launches and cancels four kinds of workflow usage report (page, space, restrictions and
 * metadata), each run as a Confluence long running task. Each launch method first reads that
 * report's stored task record from WorkflowsUsageReportService. If the record is IN_PROGRESS, the
 * method asks LongRunningTaskManager, as the user from WorkflowAuthenticatedUserThreadLocal,
 * whether the task still exists, and marks the record FAIL if it does not. Otherwise it builds a
 * fresh IN_PROGRESS record, hands it to a new report task together with the shared services,
 * starts the task and saves the task's serialised id on the record. The stored record per report
 * type is the state shared by launches, cancellation and the running tasks.
 */
package com.brineren.confluence.workflow.usage.manager;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.usage.rest.model.WorkflowsReport;
import com.brineren.confluence.workflow.usage.service.WorkflowsUsageReportService;
import com.brineren.confluence.workflow.usage.task.MetadataWorkflowReportTask;
import com.brineren.confluence.workflow.usage.task.PageWorkflowReportTask;
import com.brineren.confluence.workflow.usage.task.RestrictionsContentWorkflowReportTask;
import com.brineren.confluence.workflow.usage.task.SpaceWorkflowReportTask;
import com.brineren.confluence.workflow.usage.task.model.Status;
import com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowUsageManager implements WorkflowUsageManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowUsageManager.class);

    /**
     * Holds the persisted task record for each report type; every launch and cancel method reads
     * or writes through it.
     */
    private final WorkflowsUsageReportService workflowsUsageReportService;

    private final SpaceManager spaceManager;

    private final SpaceService spaceService;

    /**
     * Starts report tasks, and looks them up by id to tell whether an IN_PROGRESS record still has
     * a live task behind it.
     */
    private final LongRunningTaskManager longRunningTaskManager;

    private final ComalaI18nBean comalaI18nBean;

    private final ReadWriteTransactionService readWriteTransactionService;

    /**
     * Passed unchanged into each of the four report tasks this manager creates.
     */
    private final SupportPresenter templateFileLayoutHelper;

    private final WorkflowService workflowService;

    public DefaultWorkflowUsageManager(WorkflowsUsageReportService workflowsUsageReportService, @ComponentImport SpaceManager spaceManager,
                                       @ComponentImport SpaceService spaceService, @ComponentImport LongRunningTaskManager longRunningTaskManager,
                                       ComalaI18nBean comalaI18nBean, ReadWriteTransactionService readWriteTransactionService,
                                       SupportPresenter templateFileLayoutHelper, WorkflowService workflowService) {
        this.workflowsUsageReportService = workflowsUsageReportService;
        this.spaceManager = spaceManager;
        this.spaceService = spaceService;
        this.longRunningTaskManager = longRunningTaskManager;
        this.comalaI18nBean = comalaI18nBean;
        this.readWriteTransactionService = readWriteTransactionService;
        this.templateFileLayoutHelper = templateFileLayoutHelper;
        this.workflowService = workflowService;
    }

    /**
     * Returns the stored record unchanged while a live run exists, so repeated calls do not start
     * a second page report.
     */
    @Override
    public WorkflowsUsageTask launchPageWorkflowsReport() {
        com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask workflowsUsageTask = workflowsUsageReportService.getPageWorkflowsUsageReportTask();
        // A null record, or any status other than IN_PROGRESS (for example FAIL or CANCEL), leads
        // to a new run.
        if (workflowsUsageTask != null && Status.IN_PROGRESS.equals(workflowsUsageTask.getStatus())) {
            // check to see if its actually running:
            String taskId = workflowsUsageTask.getLongRunningTaskId();
            // The record keeps the id in serialised LongTaskId form, so it is rebuilt here before
            // the lookup.
            LongRunningTaskId longRunningTaskId = LongRunningTaskId.from(LongTaskId.deserialise(taskId));
            LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), longRunningTaskId);
            // A null lookup means the task manager no longer knows the task, so the IN_PROGRESS
            // record is stale. It is saved as FAIL and returned without starting a new run; the
            // next call starts one because the status is no longer IN_PROGRESS.
            if (longRunningTask == null) {
                String errorMessage = "There is no long running task in progress for the page workflows usage report.";
                workflowsUsageTask.setStatus(Status.FAIL);
                workflowsUsageReportService.savePageWorkflowsUsageReportTask(workflowsUsageTask);
                log.error(errorMessage);
            }
            return workflowsUsageTask;
        } else {
            // The record is created before the task because the task object receives this same
            // instance and shares it with the returned value.
            workflowsUsageTask = initWorkflowUsageTaskProperties();
            LongRunningTask pageWorkflowsReportTask = new PageWorkflowReportTask(spaceManager,
                    spaceService,
                    workflowsUsageReportService,
                    comalaI18nBean,
                    readWriteTransactionService,
                    templateFileLayoutHelper,
                    workflowsUsageTask);
            // Started under the current workflow user taken from the thread local.
            LongRunningTaskId longRunningTaskId = longRunningTaskManager.startLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(),
                    pageWorkflowsReportTask);
            // The record is persisted only once a task id exists. Without an id nothing is saved,
            // and the caller gets an IN_PROGRESS record with no task id.
            if (longRunningTaskId != null) {
                workflowsUsageTask.setLongRunningTaskId(longRunningTaskId.asLongTaskId().serialise());
                workflowsUsageReportService.savePageWorkflowsUsageReportTask(workflowsUsageTask);

            } else {
                log.debug("Workflows usage report task did not start, no long running task id was identified.");
            }
            return workflowsUsageTask;
        }
    }

    /**
     * Same flow as the page report, using the space report record and SpaceWorkflowReportTask.
     */
    @Override
    public WorkflowsUsageTask launchSpaceWorkflowsReport() {
        com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask workflowsUsageTask = workflowsUsageReportService.getSpaceWorkflowsUsageReportTask();
        if (workflowsUsageTask != null && Status.IN_PROGRESS.equals(workflowsUsageTask.getStatus())) {
            String taskId = workflowsUsageTask.getLongRunningTaskId();
            // Unlike the page report, a missing stored id is handled explicitly and ends the same
            // way as a task the manager no longer knows.
            if (taskId != null) {
                // check to see if its actually running:
                LongRunningTaskId longRunningTaskId = LongRunningTaskId.from(LongTaskId.deserialise(taskId));
                LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), longRunningTaskId);
                if (longRunningTask == null) {
                    String errorMessage = "There is no long running task in progress for the space workflows usage report.";
                    workflowsUsageTask.setStatus(Status.FAIL);
                    workflowsUsageReportService.saveSpaceWorkflowsUsageReportTask(workflowsUsageTask);
                    log.error(errorMessage);
                }
            } else {
                // With no id to look up, the run cannot be verified, so the record is saved as
                // FAIL and returned.
                String errorMessage = "There is no long running task in progress for the space workflows usage report.";
                workflowsUsageTask.setStatus(Status.FAIL);
                workflowsUsageReportService.saveSpaceWorkflowsUsageReportTask(workflowsUsageTask);
                log.error(errorMessage);
            }
            return workflowsUsageTask;
        } else {
            workflowsUsageTask = initWorkflowUsageTaskProperties();
            LongRunningTask spaceWorkflowReportTask = new SpaceWorkflowReportTask(spaceManager,
                    spaceService,
                    workflowsUsageReportService,
                    comalaI18nBean,
                    readWriteTransactionService,
                    templateFileLayoutHelper,
                    workflowsUsageTask);
            LongRunningTaskId longRunningTaskId = longRunningTaskManager.startLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), spaceWorkflowReportTask);
            if (longRunningTaskId != null) {
                workflowsUsageTask.setLongRunningTaskId(longRunningTaskId.asLongTaskId().serialise());
                workflowsUsageReportService.saveSpaceWorkflowsUsageReportTask(workflowsUsageTask);

            } else {
                log.debug("Workflows usage report task did not start, no long running task id was identified.");
            }
        }
        return workflowsUsageTask;
    }

    /**
     * Unlike the page and space reports, a stale IN_PROGRESS record is marked FAIL and a new run
     * is then started in the same call; only a live task makes this method return early.
     */
    @Override
    public WorkflowsUsageTask launchRestrictionsWorkflowsReport() {
        WorkflowsUsageTask workflowsUsageTask = workflowsUsageReportService.getRestrictionsWorkflowUsageReportTask();
        if (workflowsUsageTask != null && Status.IN_PROGRESS.equals(workflowsUsageTask.getStatus())) {
            String taskId = workflowsUsageTask.getLongRunningTaskId();
            LongRunningTaskId longRunningTaskId = LongRunningTaskId.from(LongTaskId.deserialise(taskId));
            LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), longRunningTaskId);
            if (longRunningTask == null) {
                String errorMessage = "There is no long running task in progress for the content restriction report.";
                workflowsUsageTask.setStatus(Status.FAIL);
                workflowsUsageReportService.saveRestrictionsWorkflowsUsageReportTask(workflowsUsageTask);
                log.error(errorMessage);
            } else {
                // A live task exists, so the stored record is returned and no second restrictions
                // report is started.
                return workflowsUsageTask;
            }
        }
        // Reached when there is no record, when its status is not IN_PROGRESS, or after a vanished
        // task was just marked FAIL.
        workflowsUsageTask = initWorkflowUsageTaskProperties();
        // This task receives WorkflowService in place of the SpaceService that the page and space
        // tasks get.
        LongRunningTask restrictionsWorkflowReportTask = new RestrictionsContentWorkflowReportTask(spaceManager,
                workflowService,
                workflowsUsageReportService,
                comalaI18nBean,
                readWriteTransactionService,
                templateFileLayoutHelper,
                workflowsUsageTask);

        LongRunningTaskId longRunningTaskId = longRunningTaskManager.startLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(),
                restrictionsWorkflowReportTask);
        // As with the other reports, the new record is saved only when the task manager returned
        // an id.
        if (longRunningTaskId != null) {
            workflowsUsageTask.setLongRunningTaskId(longRunningTaskId.asLongTaskId().serialise());
            workflowsUsageReportService.saveRestrictionsWorkflowsUsageReportTask(workflowsUsageTask);
        } else {
            log.debug("Workflows usage report task did not start, no long running task id was identified.");
        }

        return workflowsUsageTask;
    }

    /**
     * Follows the restrictions flow: a live run is returned as is, while a stale one is marked
     * FAIL and replaced by a new run.
     */
    @Override
    public WorkflowsUsageTask launchMetadataReport() {
        WorkflowsUsageTask workflowsUsageTask = workflowsUsageReportService.getMetadataUsageReportTask();
        if (workflowsUsageTask != null && Status.IN_PROGRESS.equals(workflowsUsageTask.getStatus())) {
            String taskId = workflowsUsageTask.getLongRunningTaskId();
            LongRunningTaskId longRunningTaskId = LongRunningTaskId.from(LongTaskId.deserialise(taskId));
            LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), longRunningTaskId);
            if (longRunningTask == null) {
                String errorMessage = "There is no long running task in progress for the metadata report.";
                workflowsUsageTask.setStatus(Status.FAIL);
                workflowsUsageReportService.saveMetadataWorkflowsUsageReportTask(workflowsUsageTask);
                log.error(errorMessage);
            } else {
                return workflowsUsageTask;
            }
        }
        // The fresh record replaces any failed one; the FAIL record saved above is then
        // overwritten only if the new task starts and returns an id.
        workflowsUsageTask = initWorkflowUsageTaskProperties();
        LongRunningTask metadataWorkflowReportTask = new MetadataWorkflowReportTask(spaceManager,
                workflowService,
                workflowsUsageReportService,
                comalaI18nBean,
                readWriteTransactionService,
                templateFileLayoutHelper,
                workflowsUsageTask);

        LongRunningTaskId longRunningTaskId = longRunningTaskManager.startLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), metadataWorkflowReportTask);
        if (longRunningTaskId != null) {
            workflowsUsageTask.setLongRunningTaskId(longRunningTaskId.asLongTaskId().serialise());
            workflowsUsageReportService.saveMetadataWorkflowsUsageReportTask(workflowsUsageTask);
        } else {
            log.debug("Workflows usage report task did not start, no long running task id was identified.");
        }

        return workflowsUsageTask;
    }

    /**
     * Matches the type against the name of each WorkflowsReport constant in turn; a null or
     * unmatched type changes no record and is only logged.
     */
    @Override
    public void cancelWorkflowUsageReport(String type) {
        // Each branch overwrites the stored record with a new CANCEL record, which drops its start
        // time and task id. Nothing here asks LongRunningTaskManager to stop the task itself.
        if (WorkflowsReport.PAGE.getName().equals(type)) {
            workflowsUsageReportService.savePageWorkflowsUsageReportTask(stopWorkflowUsageTaskProperties());
        } else if (WorkflowsReport.SPACE.getName().equals(type)) {
            workflowsUsageReportService.saveSpaceWorkflowsUsageReportTask(stopWorkflowUsageTaskProperties());
        } else if (WorkflowsReport.RESTRICTIONS.getName().equals(type)) {
            workflowsUsageReportService.saveRestrictionsWorkflowsUsageReportTask(stopWorkflowUsageTaskProperties());
        } else if (WorkflowsReport.METADATA.getName().equals(type)) {
            workflowsUsageReportService.saveMetadataWorkflowsUsageReportTask(stopWorkflowUsageTaskProperties());
        } else {
            // For example, a type such as "foo" matches no branch, so all four stored records stay
            // as they were.
            log.error("Unknown workflow report type for cancel request: {}", type);
        }
    }

    /**
     * Builds the record for a new run: status IN_PROGRESS, the current local time converted by
     * TimerUtils.toEpochMilli, 0 as the fifth constructor argument and null for the rest,
     * including the task id that is set after the start.
     */
    private WorkflowsUsageTask initWorkflowUsageTaskProperties() {
        return new com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask(Status.IN_PROGRESS,
                TimerUtils.toEpochMilli(LocalDateTime.now()),
                null,
                null,
                0,
                null);
    }

    /**
     * Builds the record saved on cancel: status CANCEL with every other constructor argument null.
     * A later launch therefore sees a status other than IN_PROGRESS and starts a fresh run.
     */
    private WorkflowsUsageTask stopWorkflowUsageTaskProperties() {
        return new com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask(Status.CANCEL,
                null,
                null,
                null,
                null,
                null);
    }
}
