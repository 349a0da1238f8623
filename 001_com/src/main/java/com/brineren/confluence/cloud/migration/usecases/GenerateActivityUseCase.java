/*
 * Produces the ordered state-to-activities map for one page's current workflow state by passing
 * the page and its current PageState to generateDocumentActivity. It returns null when the page
 * has no workflows, has no current state, or has a state that is not tied to a page. Callers such
 * as CurrentStateMigrationProcessor's single-content debug treat null as nothing to migrate.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivity;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.workflow.StateService;

import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GenerateActivityUseCase implements GeneratePageActivity {
    private final static Logger log = LoggerFactory.getLogger(GenerateActivityUseCase.class);

    private final StateService stateService;
    private final GenerateDocumentActivity generateDocumentActivity;
    private final WorkflowAccessor workflowAccessor;

    public GenerateActivityUseCase(StateService stateService,
                                   GenerateDocumentActivity generateDocumentActivity,
                                   WorkflowAccessor workflowAccessor) {
        this.stateService = stateService;
        this.generateDocumentActivity = generateDocumentActivity;
        this.workflowAccessor = workflowAccessor;

    }

    @Override
    public LinkedHashMap<PageState, List<Activity>> generateCurrentStateActivities(AbstractPage page) throws Exception {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);

        if (pageWorkflows == null) {
            log.debug("No workflow applied and active to the page {}", page.getIdAsString());
            return null;
        }

        // getCurrentState's result is cast to PageState, so any other state type throws
        // ClassCastException here.
        PageState currentState = (PageState) stateService.getCurrentState(page);

        if (currentState != null) {
            // A state with no page means the page was never state-initialised, so no activities
            // are generated for it.
            if (currentState.getPage() != null) {
                return this.generateDocumentActivity.generate(page, currentState);
            } else {
                log.warn("Page {} has not been state initialised", page.getTitle());
            }
        }

        log.debug("No activities generated for page {}", page.getTitle());
        return null;
    }
}
