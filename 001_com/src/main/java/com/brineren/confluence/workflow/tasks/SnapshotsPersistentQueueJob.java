/*
 * Queue runner that reuses the base-class loop for entries of the Snapshot type only, so they are
 * handled in runs of their own.
 */
package com.brineren.confluence.workflow.tasks;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;

public class SnapshotsPersistentQueueJob extends AbstractWorkflowsPersistentQueueJob {

    public SnapshotsPersistentQueueJob(QueuedJobManager queuedJobManager,
                                       TransactionTemplate transactionTemplate,
                                       QueuedJobEntityAccessor queuedJobEntityAccessor) {
        super(queuedJobManager, transactionTemplate, queuedJobEntityAccessor);
    }

    @Override
    protected String[] getJobTypes() {
        // With a single type, each run loads up to the base limit of Snapshot entries alone.
        return new String[] {
                "Snapshot"
        };
    }
}
