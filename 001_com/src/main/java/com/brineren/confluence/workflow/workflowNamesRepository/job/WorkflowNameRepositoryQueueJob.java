/*
 * Scheduled job that flushes the task queue named by WORKFLOWNAME_REPOSITORY_QUEUE through
 * GaldalinQueueService, and creates the queue on the first run if the service has none. A run is
 * aborted when the queue is already being flushed and reported as success after a flush. If any
 * step throws, the run is reported as failed and the exception is logged.
 */
package com.brineren.confluence.workflow.workflowNamesRepository.job;

import com.atlassian.core.task.TaskQueue;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.dataextractor.queue.GaldalinQueueService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowNameRepositoryQueueJob implements JobRunner {
    private final static Logger log = LoggerFactory.getLogger(WorkflowNameRepositoryQueueJob.class);

    private final GaldalinQueueService galdalinQueueService;

    /**
     * The same name is used for both lookup and creation, and being public it lets other classes
     * refer to this queue.
     */
    public final static String WORKFLOWNAME_REPOSITORY_QUEUE = "workflowname-repository-queue";

    public WorkflowNameRepositoryQueueJob(final GaldalinQueueService galdalinQueueService) {
        this.galdalinQueueService = galdalinQueueService;
    }

    @Override
    public JobRunnerResponse runJob(final JobRunnerRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("WorkflowNameRepositoryQueueJob starting");
        }

        try {
            TaskQueue queue = galdalinQueueService.getTaskQueue(WORKFLOWNAME_REPOSITORY_QUEUE);

            if (queue == null) {
                queue = galdalinQueueService.addTaskQueue(WORKFLOWNAME_REPOSITORY_QUEUE);
            }

            // Keeps two overlapping runs from flushing the same queue at once; returning aborted
            // rather than failed stops an overlap from counting as an error.
            if (queue.isFlushing()) {
                log.debug("Task queue {} was already being flushed - skipped this time", queue);
                return JobRunnerResponse.aborted("Task queue " + queue + " was already being flushed");
            }

            log.debug("Executing tasks for queue {}, queue size {}", queue, queue.size());

            queue.flush();

            log.debug("WorkflowNameRepositoryQueueJob finished! ");
            return JobRunnerResponse.success("Executed tasks for queue " + queue);
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
            return JobRunnerResponse.failed("Job failed.");
        }
    }
}
