/*
 * Clears stored workflow state names when Confluence reports that a reindex has started.
 */
package com.brineren.confluence.workflow.stateRepository.listener;

import com.atlassian.confluence.event.events.admin.ReindexStartedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.stateRepository.WorkflowStateRepository;

public class StateRepositoryListener extends WorkflowsListener {
    private final WorkflowStateRepository workflowStateRepository;

    public StateRepositoryListener(@ComponentImport EventPublisher eventPublisher, WorkflowStateRepository workflowStateRepository) {
        super(eventPublisher);
        this.workflowStateRepository = workflowStateRepository;
    }

    @EventListener
    public void reindexStartedEvent(ReindexStartedEvent event) {
        // An event with no space keys is treated as instance-wide and removes only the
        // instance-level entry. Otherwise each listed space's entry is removed, and the instance
        // entry is left unchanged.
        if (event.getSpaceKeys().isEmpty()) {
            workflowStateRepository.removeInstanceStateNames();
        } else {
            event.getSpaceKeys().forEach(workflowStateRepository::removeSpaceStateNames);
        }
    }
}
