/*
 * Queue runner, registered as the Spring component workflowsPersistentQueueJob, that processes the
 * workflow action, labelled workflow action and PDF export entries through the shared base-class
 * loop.
 */
package com.brineren.confluence.workflow.tasks;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;

import org.springframework.stereotype.Component;

@Component("workflowsPersistentQueueJob")
public class DefaultPersistentQueueJob extends AbstractWorkflowsPersistentQueueJob {

    public DefaultPersistentQueueJob(QueuedJobManager queuedJobManager,
                                     @ComponentImport TransactionTemplate transactionTemplate,
                                     QueuedJobEntityAccessor queuedJobEntityAccessor) {
        super(queuedJobManager, transactionTemplate, queuedJobEntityAccessor);
    }

    @Override
    protected String[] getJobTypes() {
        // A new array is built on each call, so no caller can alter the types used by later runs.
        return new String[]{
                "WorkflowAction",
                "WorkflowLabelledAction",
                "PdfExportAction"
        };
    }
}
