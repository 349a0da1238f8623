package com.brineren.confluence.workflow.spaceadmin;

import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.workflow.model.Workflow;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Space-level workflow administration, keyed by space key and workflow name.
 */
public interface WorkflowSpaceAdminService
{

    /**
     * The stats job iterates the result for every space with no null check, so return an empty
     * list rather than null.
     */
    List<Workflow> getWorkflows(String spaceKey);

    Workflow getWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    List<Workflow> getAvailableWorkflows(String spaceKey);

    List<Workflow> getPageWorkflowTemplates(final String spaceKey);

    void activateWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    void deactivateWorkflow(String spaceKey, String workflowName);

    /**
     * Hide a workflow from the page workflow list
     *
     * @param spaceKey the space key
     * @param templateName the template name
     */
    void hideWorkflowTemplate(final String spaceKey, final String templateName);

    /**
     * Show a previously hidden workflow in the page workflow list
     *
     * @param spaceKey the Space key
     * @param templateName the template name
     */
    void showWorkflowTemplate(final String spaceKey, final String templateName);

    /**
     * Space workflows are created from a template name; global workflows take only a workflow
     * name.
     */
    Workflow addSpaceWorkflow(String spaceKey, String template) throws WorkflowException;

    Workflow addGlobalWorkflow(String workflowName) throws WorkflowException;

    /**
     * Update common workflow properties
     */
    Workflow updateWorkflow(final String spaceKey,
                            final String workflowName,
                            final String workflowRename,
                            final String workflowDesc,
                            final String initialState,
                            final String completedState,
                            final boolean allowPage,
                            final boolean allowComment) throws com.brineren.workflow.WorkflowException;

    /**
     * Both updateWorkflow overloads declare com.brineren.workflow.WorkflowException, not the
     * imported com.brineren.confluence.workflow.WorkflowException that the other methods throw,
     * so callers must catch that type. This overload has no allowPage or allowComment flags.
     */
    Workflow updateWorkflow(final String spaceKey,
                            final String workflowName,
                            final String workflowRename,
                            final String workflowDesc,
                            final String initialState,
                            final String completedState) throws com.brineren.workflow.WorkflowException;

    /**
     * Restore a workflow from it's backup
     *
     * @param workflowName - the name of the workflow
     * @param spaceKey     - the space key
     * @return the restored Workflow
     * @throws WorkflowException if we were unable to restore the workflow
     */
    Workflow restoreWorkflowBackup(@Nullable String workflowName, String spaceKey)
            throws WorkflowException;

    void copyWorkflowToSpace(String spaceKey, String workflowName, boolean deleteCurrent) throws WorkflowException;

    Workflow deleteWorkflow(String spaceKey, String workflowName);

    String getNameFromHandle(String spaceKey, String handle);
}
