/*
 * Stores queued jobs and later sends each stored job to the handler for its type. addToQueue
 * writes the job type and model through the entity accessor inside a transaction. executeQueuedJob
 * reads the entity's type code and turns its JSON data into the matching model class with Jackson.
 * It then calls that handler's execute without opening a transaction. Any error, including bad
 * JSON, is logged and not thrown, so one failing job never reaches the caller.
 */
package com.brineren.confluence.workflow.tasks.manager;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.handler.PdfExportActionHandlerImpl;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.activeobjects.entity.QueuedJobEntity;
import com.brineren.confluence.workflow.tasks.handler.SnapshotHandlerImpl;
import com.brineren.confluence.workflow.tasks.handler.WorkflowActionHandlerImpl;
import com.brineren.confluence.workflow.tasks.handler.WorkflowLabelledActionHandlerImpl;
import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;
import com.brineren.confluence.workflow.tasks.model.SnapshotModel;
import com.brineren.confluence.workflow.tasks.model.WorkflowActionModel;
import com.brineren.confluence.workflow.tasks.model.WorkflowLabelledActionModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class QueuedJobManagerImpl implements QueuedJobManager {


    private static final Logger log = LoggerFactory.getLogger(QueuedJobManagerImpl.class);

    private final QueuedJobEntityAccessor queuedJobEntityAccessor;

    private final TransactionTemplate transactionTemplate;

    private final WorkflowActionHandlerImpl workflowActionHandler;

    private final WorkflowLabelledActionHandlerImpl workflowLabelledActionHandler;

    private final PdfExportActionHandlerImpl pdfExportActionHandler;

    private final SnapshotHandlerImpl snapshotHandler;


    public QueuedJobManagerImpl(QueuedJobEntityAccessor queuedJobEntityAccessor, @ComponentImport TransactionTemplate transactionTemplate,
                                WorkflowActionHandlerImpl workflowActionHandler, WorkflowLabelledActionHandlerImpl workflowLabelledActionHandler,
                                PdfExportActionHandlerImpl pdfExportActionHandler, SnapshotHandlerImpl snapshotHandler) {
        this.queuedJobEntityAccessor = queuedJobEntityAccessor;
        this.transactionTemplate = transactionTemplate;
        this.workflowActionHandler = workflowActionHandler;
        this.workflowLabelledActionHandler = workflowLabelledActionHandler;
        this.pdfExportActionHandler = pdfExportActionHandler;
        this.snapshotHandler = snapshotHandler;
    }

    @Override
    public QueuedJobEntity addToQueue(final QueuedJobEntityAccessor.JobType jobType, final QueuedJobModel model) {

        // The accessor's add runs inside the transaction callback, and the entity it creates is
        // what the caller gets back.
        return transactionTemplate.execute(()-> queuedJobEntityAccessor.add(jobType, model));

    }


    @Override
    public void executeQueuedJob(QueuedJobEntity queuedJobEntity) {

        // these jobs are executed outside the transaction.

        try {

            // Maps the stored type code back to the enum. Each case then picks both the model
            // class for deserialization and the handler to run.
            switch (QueuedJobEntityAccessor.JobType.getJobType(queuedJobEntity.getJobType())) {
                case WORKFLOW_ACTION : {
                    QueuedJobModel model = jsonToModel(queuedJobEntity.getJobData(), WorkflowActionModel.class);
                    // The cast cannot fail, because jsonToModel was just given this same class.
                    workflowActionHandler.execute((WorkflowActionModel) model);
                    break;
                }
                case WORKFLOW_LABELLED_ACTION : {
                    QueuedJobModel model = jsonToModel(queuedJobEntity.getJobData(), WorkflowLabelledActionModel.class);
                    workflowLabelledActionHandler.execute((WorkflowLabelledActionModel) model);
                    break;
                }
                case PDF_EXPORT_ACTION : {
                    QueuedJobModel model = jsonToModel(queuedJobEntity.getJobData(), PdfExportActionModel.class);
                    pdfExportActionHandler.execute((PdfExportActionModel) model);
                    break;
                }
                case SNAPSHOT : {
                    QueuedJobModel model = jsonToModel(queuedJobEntity.getJobData(), SnapshotModel.class);
                    snapshotHandler.execute((SnapshotModel) model);
                    break;
                }
                // A type with no case here does nothing, and the job is silently skipped.
                default:
                    break;
            }


        } catch (Throwable t) {
            log.error(t.getMessage(), t);
        }

    }


    /**
     * Creates a new ObjectMapper on each call. readValue throws IOException on malformed JSON, and
     * that exception ends up in executeQueuedJob's catch.
     */
    private QueuedJobModel jsonToModel(String jobData, Class className) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return (QueuedJobModel) objectMapper.readValue(jobData, className);
    }
}
