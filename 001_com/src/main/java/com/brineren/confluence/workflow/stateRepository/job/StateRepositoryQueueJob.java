/*
 * Scheduled job runner that drains the task queue named by STATE_REPOSITORY_QUEUE, creating that
 * queue through GaldalinQueueService if it does not exist yet. If a flush is already in progress,
 * the run aborts instead of flushing a second time. Any exception is logged and reported as a
 * failed run, so the scheduler sees the outcome as a response rather than as a thrown error.
 */
package com.brineren.confluence.workflow.stateRepository.job;

import com.atlassian.core.task.TaskQueue;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.dataextractor.queue.GaldalinQueueService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StateRepositoryQueueJob implements JobRunner {
  private static final Logger log = LoggerFactory.getLogger(StateRepositoryQueueJob.class);

  private final GaldalinQueueService galdalinQueueService;

  /**
   * Name under which the queue is looked up and created; only tasks added to a queue of this name
   * are run by this job.
   */
  public static final String STATE_REPOSITORY_QUEUE = "state-repository-queue";

  public StateRepositoryQueueJob(GaldalinQueueService galdalinQueueService) {
    this.galdalinQueueService = galdalinQueueService;
  }

  @Override
  public JobRunnerResponse runJob(JobRunnerRequest request) {
    if (log.isDebugEnabled()) log.debug("StateRepositoryQueueJob starting");
    try {
      TaskQueue queue = galdalinQueueService.getTaskQueue(STATE_REPOSITORY_QUEUE);
      if (queue == null) {
        queue = galdalinQueueService.addTaskQueue(STATE_REPOSITORY_QUEUE);
      }
      // This check avoids overlapping flushes when a previous run is still working through the
      // queue.
      if (queue.isFlushing()) {
        log.debug("Task queue {} was already being flushed - skipped this time", queue);
        return JobRunnerResponse.aborted("Task queue " + queue + " was already being flushed");
      }
      log.debug("Executing tasks for queue {}, queue size {}", queue, queue.size());
      // Flushing runs the queued tasks, such as StateRepositoryQueueTask, in the calling thread of
      // this job.
      queue.flush();
      log.debug("StateRepositoryQueueJob finished! ");
      return JobRunnerResponse.success("Executed tasks for queue " + queue);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return JobRunnerResponse.failed("Job failed.");
    }
  }
}
