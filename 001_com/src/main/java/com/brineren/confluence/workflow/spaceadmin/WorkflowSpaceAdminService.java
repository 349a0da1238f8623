package com.brineren.confluence.workflow.spaceadmin;

import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.workflow.model.Workflow;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Space-level workflow administration, keyed by space key and workflow handle.
 */
public interface WorkflowSpaceAdminService
{

    /**
     * The stats job iterates the result for every space with no null check, so return an empty
     * list rather than null.
     */
    List<Workflow> getWorkflows(String spaceKey);

    Workflow getWorkflow(String spaceKey, String workflowHandle) throws WorkflowException;

    List<Workflow> getAvailableWorkflows(String spaceKey);

    List<Workflow> getPageWorkflowTemplates(final String spaceKey);

    void activateWorkflow(String spaceKey, String workflowId) throws WorkflowException;

    void deactivateWorkflow(String spaceKey, String workflowId);

    /**
     * Hide a workflow from the page workflow list
     *
     * @param spaceKey the space key
     * @param workflowId the workflow handle
     */
    void hideWorkflowTemplate(final String spaceKey, final String workflowId);

    /**
     * Show a previously hidden workflow in the page workflow list
     *
     * @param spaceKey the Space key
     * @param workflowId the workflow handle
     */
    void showWorkflowTemplate(final String spaceKey, final String workflowId);

    /**
     * Space workflows are created from workflow markup in a space; global workflows take only the
     * markup.
     */
    Workflow addSpaceWorkflow(String spaceKey, String workflowMarkup) throws WorkflowException;

    Workflow addGlobalWorkflow(String workflowMarkup) throws WorkflowException;

    /**
     * Update common workflow properties
     */
    Workflow updateWorkflow(final String spaceKey,
                            final String workflowHandle,
                            final String workflowRename,
                            final String workflowDesc,
                            final String label,
                            final String markup,
                            final boolean performWorkflowBackup,
                            final boolean addhandle) throws com.brineren.workflow.WorkflowException;

    /**
     * Both updateWorkflow overloads declare com.brineren.workflow.WorkflowException, not the
     * imported com.brineren.confluence.workflow.WorkflowException that the other methods throw,
     * so callers must catch that type. This overload has no performWorkflowBackup or addhandle flags.
     */
    Workflow updateWorkflow(final String spaceKey,
                            final String workflowHandle,
                            final String workflowRename,
                            final String workflowDesc,
                            final String label,
                            final String markup) throws com.brineren.workflow.WorkflowException;

    /**
     * Restore a workflow from it's backup
     *
     * @param spaceKey       - the space key
     * @param workflowHandle - the handle of the workflow
     * @return the restored Workflow
     * @throws WorkflowException if we were unable to restore the workflow
     */
    Workflow restoreWorkflowBackup(@Nullable String spaceKey, String workflowHandle)
            throws WorkflowException;

    void copyWorkflowToSpace(String spaceKey, String workflowId, boolean active) throws WorkflowException;

    Workflow deleteWorkflow(String spaceKey, String workflowId);

    String getNameFromHandle(String spaceKey, String handle);
}
