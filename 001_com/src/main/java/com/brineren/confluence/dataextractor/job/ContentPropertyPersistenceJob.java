/*
 * Scheduled job that drains the task queue named content_queue, which DataExtractorListener fills
 * with content-property items. Each run gets the queue from GaldalinQueueService and creates it if
 * it is absent. It skips the run when a flush is already in progress, and otherwise flushes the
 * queue. The scheduler gets success, aborted or failed back.
 */
package com.brineren.confluence.dataextractor.job;

import com.atlassian.core.task.TaskQueue;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.dataextractor.queue.GaldalinQueueService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ContentPropertyPersistenceJob implements JobRunner {

    private static final Logger log = LoggerFactory.getLogger(ContentPropertyPersistenceJob.class);
    private final GaldalinQueueService galdalinQueueService;

    /**
     * Shared with DataExtractorListener, which adds tasks under this name; both sides must use
     * this constant so items land in the queue this job flushes.
     */
    public static final String QUEUE_NAME = "content_queue";

    public ContentPropertyPersistenceJob(GaldalinQueueService galdalinQueueService) {
        this.galdalinQueueService = galdalinQueueService;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("ContentPropertyPersistenceJob starting");
        }

        try {
            TaskQueue queue = galdalinQueueService.getTaskQueue(QUEUE_NAME);
            // A missing queue is created here, so a run before any task was queued still has a
            // queue to flush instead of a null.
            if (queue == null) {
                queue = galdalinQueueService.addTaskQueue(QUEUE_NAME);
            }
            // Returning aborted avoids a second flush running on the same queue at once; pending
            // items wait for the next run.
            if (queue.isFlushing()) {
                log.debug("Task queue {} was already being flushed - skipped this time", queue);
                return JobRunnerResponse.aborted("Task queue " + queue + " was already being flushed");
            }

            log.debug("Executing tasks for queue {}, queue size {}", queue, queue.size());
            queue.flush();

            log.debug("ContentPropertyPersistenceJob finished! ");

            return JobRunnerResponse.success("Executed tasks for queue " + queue);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return JobRunnerResponse.failed("Job failed.");
        }
    }

}
