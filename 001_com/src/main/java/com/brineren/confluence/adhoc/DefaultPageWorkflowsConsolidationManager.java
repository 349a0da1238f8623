/*
 * Starts a background long-running task over a list of content in a space, for removing page
 * workflows or, when a label is given, consolidating them. Both public entry points go through
 * startTask, which first reads the stored consolidation status for the space and markup and
 * refuses to start while it is IN_PROGRESS. It then refuses a label already used by any workflow
 * in the space, and otherwise builds a PageWorkflowsConsolidationTask from its collaborators and
 * the arguments and starts it for the current workflow user.
 */
package com.brineren.confluence.adhoc;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.task.PageWorkflowsConsolidationTask;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.model.AppliedPageWorkflow;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;
import com.brineren.workflow.model.Workflow;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds no state beyond its collaborators; each field is handed to every task it creates.
 */
@Component
public class DefaultPageWorkflowsConsolidationManager implements PageWorkflowsConsolidationManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultPageWorkflowsConsolidationManager.class);
    private final LongRunningTaskManager longRunningTaskManager;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final PageManager pageManager;
    private final AccessModeService accessModeService;
    private final ComalaI18nBean comalaI18nBean;
    private final LabelManager labelManager;
    private final WorkflowService workflowService;

    public DefaultPageWorkflowsConsolidationManager(@ComponentImport LongRunningTaskManager longRunningTaskManager,
                                                    ReadWriteTransactionService readWriteTransactionService,
                                                    @ComponentImport PageManager pageManager,
                                                    AdhocWorkflowManager adhocWorkflowManager,
                                                    @ComponentImport AccessModeService accessModeService,
                                                    ComalaI18nBean comalaI18nBean,
                                                    LabelManager labelManager,
                                                    WorkflowService workflowService) {
        this.longRunningTaskManager = longRunningTaskManager;
        this.readWriteTransactionService = readWriteTransactionService;
        this.pageManager = pageManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.accessModeService = accessModeService;
        this.comalaI18nBean = comalaI18nBean;
        this.labelManager = labelManager;
        this.workflowService = workflowService;
    }

    @Override
    public LongRunningTaskId launchRemovePageWorkflows( String spaceKey, List<Long> contentIds, String workflowName, String markup  ) throws Exception {
        // A null label is what tells removal apart from consolidation, both in the task arguments
        // and in startTask's log message.
        return startTask(spaceKey, contentIds, workflowName, markup, null);
    }

    @Override
    public LongRunningTaskId launchConsolidatePageWorkflows( String spaceKey, List<Long> contentIds, String workflowName, String markup, String label ) throws Exception {
        return startTask(spaceKey, contentIds, workflowName, markup, label);
    }

    private LongRunningTaskId startTask(String spaceKey, List<Long> contentIds, String workflowName, String markup, String label) throws Exception {
        // Only IN_PROGRESS blocks a start; any other status lets it run. The status is looked up
        // by space and markup, so a run for different markup in the same space is not blocked by
        // this check.
        AppliedPageWorkflow.ConsolidationStatus status = adhocWorkflowManager.getConsolidationStatus(spaceKey, markup);
        if (status == AppliedPageWorkflow.ConsolidationStatus.IN_PROGRESS) {
            log.error("{} task status is In Progress", label == null ? "Remove page workflows" : "Consolidation");
            throw new Exception("Task already in progress. The task can not be run at this time");
        }

        // Each workflow in the space is checked for the label; the first match stops the start
        // with a RuntimeException, unlike the checked Exception used for the status case above.
        List<Workflow> workflows = workflowService.getWorkflows(spaceKey);

        for (Workflow workflow : workflows) {
            if (workflow.getLabelNames().contains(label)) {
                log.error("The label {} already exists in the space {} for the workflow {}", label, spaceKey, workflow.getName());
                throw new RuntimeException("The label " + label + " is already in use in a workflow in the space");
            }
        }

        // The task gets every collaborator and argument; this class only reads the consolidation
        // status and never writes it.
        LongRunningTask task = new PageWorkflowsConsolidationTask(readWriteTransactionService, adhocWorkflowManager,
                                                                  pageManager, accessModeService, comalaI18nBean,
                                                                  labelManager, workflowService, spaceKey, contentIds,
                                                                  workflowName, markup, label);
        // The task runs for the user from WorkflowAuthenticatedUserThreadLocal, and its id is
        // returned so callers can follow the task.
        return longRunningTaskManager.startLongRunningTask( WorkflowAuthenticatedUserThreadLocal.get(),
                task );
    }
}
