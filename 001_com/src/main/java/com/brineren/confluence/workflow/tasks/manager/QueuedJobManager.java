/*
 * Queues a job of a given type together with its model, and later runs one stored queued job.
 * addToQueue stores the job and executeQueuedJob runs an entity read back from storage.
 */
package com.brineren.confluence.workflow.tasks.manager;

import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.activeobjects.entity.QueuedJobEntity;
import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;

public interface QueuedJobManager<T extends QueuedJobModel> {

    QueuedJobEntity addToQueue(QueuedJobEntityAccessor.JobType jobType , T model);

    void executeQueuedJob(QueuedJobEntity queuedJobEntity);

}
