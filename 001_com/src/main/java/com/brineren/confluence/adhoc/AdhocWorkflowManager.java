package com.brineren.confluence.adhoc;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.AppliedPageWorkflow;

/**
 * Manages workflows stored on individual pages and blog posts, plus a per-space consolidation
 * status kept for each piece of workflow markup.
 */
public interface AdhocWorkflowManager {
    Workflow savePageWorkflow(AbstractPage abstractPage, Workflow workflow, boolean setInitialState) throws WorkflowException;
    Workflow getPageWorkflow(AbstractPage abstractPage) throws WorkflowException;
    /**
     * When withHandle is true, the returned workflow's key is set to the page id.
     */
    Workflow getPageWorkflow(AbstractPage abstractPage, boolean withHandle) throws WorkflowException;
    Workflow parseWorkflowMarkup(String workflowMarkup) throws WorkflowException;
    boolean hasWorkflow(AbstractPage abstractPage);
    boolean isAdhocWorkflowAllowed(AbstractPage abstractPage);
    void addState(AbstractPage abstractPage, String currentStateName, String stateName) throws WorkflowException;
    void addTask(AbstractPage abstractPage, String currentStateName, PageTask task) throws WorkflowException;
    void removeWorkflow(AbstractPage abstractPage);
    Workflow createDefaultTaskAdhocWorkflow() throws WorkflowException;
    Workflow createEmptyWorkflow(String name) throws WorkflowException;
    String getWorkflowTemplateBody(String spaceKey, String name);

    /**
     * Status is keyed by the pair of space key and the exact workflow markup string, so any change
     * to the markup addresses a different entry.
     */
    AppliedPageWorkflow.ConsolidationStatus getConsolidationStatus(String spaceKey, String workflowMarkup);
    void setConsolidationStatus(String spaceKey, String workflowMarkup, AppliedPageWorkflow.ConsolidationStatus status);
    void removeConsolidationStatus(String spaceKey, String workflowMarkup);

    /**
     * The workflow being edited in the designer by the current user, if it was kept for this page
     * (for a space or global workflow, a null page); otherwise null.
     */
    Workflow getWorkflowFromSession(AbstractPage abstractPage);

    /**
     * Keeps the workflow being edited in the current user's HTTP session, for the page id (0 when
     * it is no page workflow).
     */
    void setWorkflowInSession(Workflow workflow, long pageId);

    void removeWorkflowFromSession();
}
