/*
 * Empties the stored workflow names whenever Confluence starts a reindex, using the repository's
 * removeAllNames.
 */
package com.brineren.confluence.workflow.workflowNamesRepository.listener;

import com.atlassian.confluence.event.events.admin.ReindexStartedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.workflowNamesRepository.WorkflowNamesRepository;

public class WorkflowNamesRepositoryListener extends WorkflowsListener {

    private final WorkflowNamesRepository workflowNamesRepository;

    public WorkflowNamesRepositoryListener(@ComponentImport final EventPublisher eventPublisher,
                                           final WorkflowNamesRepository workflowNamesRepository) {
        // The event publisher goes to the WorkflowsListener superclass; this class keeps only the
        // repository it clears.
        super(eventPublisher);
        this.workflowNamesRepository = workflowNamesRepository;
    }

    /**
     * Runs for every ReindexStartedEvent; nothing in the event is read.
     */
    @EventListener
    public void reindexStartedEvent(ReindexStartedEvent event){
        this.workflowNamesRepository.removeAllNames();
    }
}
