/*
 * Scheduled job that applies expiry to pages whose workflow timers or task due dates have passed.
 * It loads one batch of expired pages and reloads each by id. For each page it fires an overdue
 * state timer with a StateExpireEvent and publishes a due-date event for each newly expired task.
 * Afterwards it reindexes the pages it changed. A dark feature chooses between one transaction per
 * page, where a failing page is logged and skipped, and one transaction per batch, where any
 * failure fails the run.
 */
package com.brineren.confluence.workflow.tasks;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.tasks.PageTaskManager;
import com.brineren.confluence.tasks.event.DefaultTaskDueDateExpiredEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowExpirationJob implements JobRunner {
    private final static Logger log = LoggerFactory.getLogger(WorkflowExpirationJob.class);

    private final WorkflowSearchService workflowSearchService;
    private final ConfluenceIndexer indexer;
    private final WorkflowAccessor workflowAccessor;
    private final StateManager stateManager;
    private final EventPublisher eventPublisher;
    private final PageTaskManager pageTaskManager;
    private final TransactionTemplate txTemplate;
    private final PageManager pageManager;
    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    /**
     * Used only for the final reindex pass.
     */
    private final TransactionalExecutorFactory transactionalExecutorFactory;

    /**
     * Checked on every run, so toggling the per-page transaction feature affects the next run.
     */
    private final DarkFeatureManager darkFeatureManager;

    public WorkflowExpirationJob(WorkflowSearchService workflowSearchService,
                                 @ComponentImport ConfluenceIndexer indexer,
                                 WorkflowAccessor workflowAccessor,
                                 StateManager stateManager, @ComponentImport EventPublisher eventPublisher,
                                 @ComponentImport TransactionalExecutorFactory transactionalExecutorFactory,
                                 PageTaskManager pageTaskManager,
                                 @ComponentImport TransactionTemplate txTemplate,
                                 @ComponentImport PageManager pageManager,
                                 WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                 @ComponentImport DarkFeatureManager darkFeatureManager) {
        this.workflowSearchService = workflowSearchService;
        this.indexer = indexer;
        this.workflowAccessor = workflowAccessor;
        this.stateManager = stateManager;
        this.eventPublisher = eventPublisher;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.pageTaskManager = pageTaskManager;
        this.txTemplate = txTemplate;
        this.pageManager = pageManager;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        log.debug("Workflow expiration job starting ...");
        // Read before the try block, so a failure here propagates to the scheduler instead of
        // producing a failed response.
        final int batchSize = workflowAdvancedConfigurationManager.getExpirationJobBatchSize();
        try {
            PluginContainerManager.autowireComponent(this);
            // One timestamp serves both the expired-page query and the timer due-date comparison,
            // so the two agree within a run.
            final Date now = new Date();
            List<AbstractPage> expiredPages = workflowSearchService.getExpiredPages(now, batchSize);
            log.debug("Batch size {}. Number of expired pages {} found", batchSize, expiredPages.size());

            if(expiredPages.isEmpty()) {
                log.debug("Nothing to process, Workflow expiration job finished!");
                return JobRunnerResponse.success("Job finished successfully.");
            }

            final List<AbstractPage> pagesToReindex = new ArrayList<>();

            if (darkFeatureManager.isFeatureEnabledForAllUsers("brineren.workflows.expiration.job.transaction.page.enabled")) {
                log.debug("Dark feature enabled, single transaction per page processed is going to be performed.");
                for (final AbstractPage expiredPage : expiredPages) {
                    try {
                        // Cancellation is checked inside each page's transaction. The callback
                        // returns a response only to abort; null means go on to the next page.
                        JobRunnerResponse aborted = txTemplate.execute(() -> {
                            if (request.isCancellationRequested()) {
                                return JobRunnerResponse.aborted("Job cancelled.");
                            }

                            // The search result supplies only the id. The page is fetched again
                            // inside this transaction, and a page deleted since the search is
                            // logged and skipped.
                            final AbstractPage content = (AbstractPage) pageManager.getById(expiredPage.getId());
                            if (content == null) {
                                log.warn("Page with id {} does not exist.", expiredPage.getIdAsString());
                                return null;
                            }

                            processExpiredPage(content, now, pagesToReindex);
                            return null;
                        });
                        if (aborted != null) {
                            return aborted;
                        }
                    } catch (Exception ex) {
                        // One page's failure is logged and the loop continues with the rest of the
                        // batch. The page is not queued for reindexing because processExpiredPage
                        // adds it only as its last step.
                        log.error("Error processing the page: "+expiredPage.getId(), ex);
                    }
                }

                log.debug("Reindexing {} pages", pagesToReindex.size());
                // Runs only after every per-page transaction has finished.
                reindexPages(pagesToReindex);

                log.debug("Workflow expiration job finished!");
                return JobRunnerResponse.success("Job finished successfully.");
            }
            else {
                // All pages share one transaction here. An exception from any page escapes the
                // callback to the outer catch, and the run reports failure.
                JobRunnerResponse response = txTemplate.execute(() -> {
                    log.debug("Single transaction per batch processed is going to be performed.");
                    for (final AbstractPage expiredPage : expiredPages) {
                        if (request.isCancellationRequested()) {
                            // Returns without throwing and skips the reindex, so pages already
                            // processed in this batch are not reindexed in this run.
                            return JobRunnerResponse.aborted("Job cancelled.");
                        }

                        final AbstractPage content = (AbstractPage) pageManager.getById(expiredPage.getId());
                        if (content == null) {
                            log.warn("Page with id {} does not exist.", expiredPage.getIdAsString());
                            continue;
                        }

                        processExpiredPage(content, now, pagesToReindex);
                    }

                    log.debug("Reindexing {} pages", pagesToReindex.size());
                    // In this mode reindexing happens inside the batch transaction, after every
                    // page.
                    reindexPages(pagesToReindex);

                    log.debug("Workflow expiration job finished!");
                    return JobRunnerResponse.success("Job finished successfully.");
                });
                return response;
            }

        } catch (Exception | Error e) {
            // Error is caught as well as Exception, so the scheduler gets a failed response rather
            // than the throwable.
            log.error("Error in workflow expiration job", e);
            return JobRunnerResponse.failed("Job failed.");
        }
    }

    /**
     * Adds the page to pagesToReindex only when a timer or task needed it. Pages with no
     * workflows, no states container, a WorkflowException or no current state are left untouched.
     */
    private void processExpiredPage(AbstractPage expiredPage, Date date, List<AbstractPage> pagesToReindex) {
        log.debug("Processing expired page with id {} and title {}", expiredPage.getIdAsString(), expiredPage.getTitle());

        final PageWorkflows workflows;
        try {
            workflows = workflowAccessor.getWorkflows(expiredPage);
            if (workflows == null || workflows.getStatesContainer() == null) {
                return;
            }
        } catch (WorkflowException e) {
            log.warn(e.getMessage());
            return;
        }

        PageState currentState = workflows.getValueStore().getPageState();
        if(currentState == null) {
            return;
        }

        boolean needsReindex;

        // The thread-local flag marks the work below as done by the expiry job. It is cleared in
        // finally so a reused scheduler thread does not keep it set.
        WorkflowAuthenticatedUserThreadLocal.setInExpiryJob(true);
        try {
            needsReindex = processStateTimers(currentState, workflows, date);
            // processDueTasks comes first so the || short-circuit never skips it; tasks are
            // handled even when the timer already asked for a reindex.
            needsReindex = processDueTasks(currentState) || needsReindex;
        } finally {
            WorkflowAuthenticatedUserThreadLocal.setInExpiryJob(false);
        }

        if(needsReindex) {
            pagesToReindex.add(expiredPage);
        }
    }

    /**
     * Returns true when the active timer already fired in an earlier run, meaning only a reindex
     * is needed. It also returns true when the timer is fired now because its due date is strictly
     * before date. Example: due 10:00 with date 10:05 fires; due exactly 10:05 does not.
     */
    private boolean processStateTimers(PageState currentState, PageWorkflows pageWorkflows, Date date) {
        boolean needsReindex = false;
        if (currentState != null) {
            PageStateTimer pageStateTimer = currentState.getActiveTimer();
            if(pageStateTimer != null && pageStateTimer.getFired() != null) {
                log.debug("The page {} has not been indexed properly as the page expired in {}", currentState.getPage(), date);
                return true;
            } else if (pageStateTimer != null && pageStateTimer.isActive() &&
                    pageStateTimer.getDueDate().getTime() < date.getTime()) {
                fireTimer(currentState, pageWorkflows, pageStateTimer, date);
                needsReindex = true;
            }
        }
        return needsReindex;
    }

    /**
     * An already triggered due date only asks for a reindex. An expired, untriggered one publishes
     * DefaultTaskDueDateExpiredEvent, then is marked triggered and saved, so later runs do not
     * publish again. Tasks without a current due date are skipped.
     */
    private boolean processDueTasks(PageState pageState) {
        boolean needsReindex = false;
        List<PageTask> tasks = pageState.getTasks();
        for (PageTask pageTask : tasks) {
            DueDateRecord dueDate = pageTask.getCurrentDueDate();

            if(dueDate != null && dueDate.isExpiryTriggered()) {
                log.debug("The task {} has not been indexed properly as the task already expired", pageTask.getName());
                needsReindex = true;
            }
            if (dueDate != null && dueDate.isExpired() && !dueDate.isExpiryTriggered()) {
                eventPublisher.publish(new DefaultTaskDueDateExpiredEvent(this, pageTask, pageState.getPage(), pageState));

                dueDate.setExpiryTriggered(true);
                pageTask.setCurrentDueDate(dueDate);
                // The triggered flag is saved after the event is published, so a failing save
                // comes after the event has gone out.
                pageTaskManager.updateTask(pageState.getPage(), pageState, pageTask, null, pageTask.getPerformer());

                needsReindex = true;
            }
        }
        return needsReindex;
    }

    private void reindexPages(List<AbstractPage> pages) {
        // The catch wraps the whole loop, so the first failure stops the pass and is only logged;
        // if the third of five pages throws, pages four and five are not reindexed.
        transactionalExecutorFactory.create().execute(connection -> {
            try {
                for (AbstractPage page : pages) {
                    log.debug("Reindexing page with id {} and title {}", page.getIdAsString(), page.getTitle());
                    indexer.reIndex(page);
                }
            } catch (Exception e) {
                log.error("Exception during page reindexing process", e);
            }
            return null;
        });
    }

    /**
     * Marks the timer fired and persists it before looking up the current state, so the timer
     * stays fired even when no state matches and no event is published.
     */
    private void fireTimer(PageState pageState, PageWorkflows pageWorkflows, PageStateTimer timer, Date fireTime) {
        pageState.fireTimer(fireTime, null);

        AbstractPage page = pageWorkflows.getPage();
        stateManager.updateTimer(page, timer);

        State state = pageWorkflows.getStatesContainer().getState(pageState);
        if (state == null) {
            if (log.isDebugEnabled())
                log.info("fired timer " + timer.getName() + " on " + page + " with no current state");
            return;
        }

        if (log.isDebugEnabled())
            log.info("firing timer " + timer.getName() + " on " + page);

        // Listener failures, Errors included, are logged here, so processExpiredPage still goes on
        // to the page's tasks and reindex decision.
        try {
            eventPublisher.publish(new StateExpireEvent(this, page, pageState, timer));
        } catch (Error e) {
            log.error("error publishing expired event on " + page, e);
        } catch (Exception e) {
            log.error("error publishing expired event on " + page, e);
        }
    }
}
