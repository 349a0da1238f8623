/*
 * Drains a persisted job queue for the scheduler. Each run loads at most QUEUED_JOBS_LIMIT entries
 * whose type appears in the subclass's getJobTypes list. It then executes them one at a time
 * through QueuedJobManager. Loading, each execution and each deletion run in separate transactions
 * from the shared TransactionTemplate, so one entry's work is not bundled with another's.
 * Subclasses only supply the type names.
 */
package com.brineren.confluence.workflow.tasks;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.activeobjects.entity.QueuedJobEntity;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the persisted queued jobs of the types given by subclasses,
 * deleting each queued entry once it has been attempted.
 */
public abstract class AbstractWorkflowsPersistentQueueJob implements JobRunner {

    private static final Logger log = LoggerFactory.getLogger(AbstractWorkflowsPersistentQueueJob.class);

    /**
     * Caps one run at 100 entries, and anything beyond stays queued for later runs; for example,
     * 250 queued entries need three runs.
     */
    private static final int QUEUED_JOBS_LIMIT = 100;

    private final QueuedJobManager queuedJobManager;
    private final TransactionTemplate transactionTemplate;
    private final QueuedJobEntityAccessor queuedJobEntityAccessor;

    public AbstractWorkflowsPersistentQueueJob(QueuedJobManager queuedJobManager,
                                               TransactionTemplate transactionTemplate,
                                               QueuedJobEntityAccessor queuedJobEntityAccessor) {
        this.queuedJobManager = queuedJobManager;
        this.transactionTemplate = transactionTemplate;
        this.queuedJobEntityAccessor = queuedJobEntityAccessor;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        if (log.isDebugEnabled())
            log.debug("AbstractWorkflowsPersistentQueueJob starting");

        final String[] jobTypes = getJobTypes();

        if(log.isDebugEnabled())
            log.debug("Workflows queued jobs started for " + Arrays.asList(jobTypes));

        try {
            // The list is read in its own transaction and iterated after that transaction has
            // ended.
            final List<QueuedJobEntity> workflowActionEntities = transactionTemplate.execute(() ->
                    queuedJobEntityAccessor.findAll(jobTypes, QUEUED_JOBS_LIMIT));
            for (QueuedJobEntity entity : workflowActionEntities) {
                // Checked before the entry is attempted, so a cancelled run leaves it queued.
                if (request.isCancellationRequested()) {
                    return JobRunnerResponse.aborted("Job cancelled.");
                }
                try {
                    // Each entry gets its own transaction, so an exception here concerns only this
                    // entry's work.
                    transactionTemplate.execute(() -> {
                        queuedJobManager.executeQueuedJob(entity);
                        return null;
                    });
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    // Stops the whole run at the first failing entry. The finally block still
                    // deletes that entry before this response is returned, so it is not retried,
                    // while later entries in the list stay queued.
                    return JobRunnerResponse.failed("Job failed.");
                } finally {
                    // Deletion runs in another transaction after execution, whether execution
                    // succeeded or threw. If the delete itself throws, that exception reaches the
                    // outer catch and the run reports failure.
                    transactionTemplate.execute(() -> {
                        queuedJobEntityAccessor.delete(entity);
                        return null;
                    });
                }
            }

            if(log.isDebugEnabled())
                log.debug("Workflows queued jobs finished for " + Arrays.asList(jobTypes));
        } catch (Exception e) {
            // Also reached when the initial load fails, in which case nothing has been executed.
            log.error(e.getMessage(), e);
            return JobRunnerResponse.failed("Job failed.");
        }

        return JobRunnerResponse.success("Job finished successfully.");
    }

    /**
     * Type names matched against queued entries; called once at the start of each run.
     */
    protected abstract String[] getJobTypes();
}
