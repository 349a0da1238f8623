/*
 * Declares the operations for listing, fetching, adding, updating, activating, hiding, copying,
 * restoring and deleting workflows and workflow templates, keyed by a space key plus a workflow
 * handle or id. Several of these operations declare this package's checked WorkflowException,
 * while both update overloads declare the separate one.
 */
package com.brineren.confluence.workflow;

import com.brineren.workflow.model.Workflow;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Manages space and global workflows and templates, identified by space key and workflow id (its handle).
 */
public interface WorkflowService {

    List<Workflow> getWorkflows(String spaceKey);

    Workflow getWorkflow(String spaceKey, String workflowHandle) throws WorkflowException;

    List<Workflow> getAvailableWorkflowsTemplates(String spaceKey);

    List<Workflow> getPageWorkflowTemplates(String spaceKey);

    void activateWorkflow(String spaceKey, String workflowId) throws WorkflowException;

    /**
     * Unlike activateWorkflow, this declares no checked exception.
     */
    void deactivateWorkflow(String spaceKey, String workflowId);

    void hideWorkflowTemplate(String spaceKey, String workflowId);

    void showWorkflowTemplate(String spaceKey, String workflowId);

    Workflow addSpaceWorkflow(String spaceKey, String workflowMarkup) throws WorkflowException;

    Workflow addGlobalWorkflow(String workflowMarkup) throws WorkflowException;

    /**
     * Both updateWorkflow overloads throw com.brineren.workflow.WorkflowException, a different
     * type from the WorkflowException in this package. Callers must catch it separately.
     */
    Workflow updateWorkflow(String spaceKey, String workflowHandle, String name, String description, String label, String markup, boolean performWorkflowBackup, boolean addhandle, boolean canEditGlobalTemplate) throws com.brineren.workflow.WorkflowException;

    /**
     * This overload takes no performWorkflowBackup or addhandle flag, unlike the nine-argument
     * overload above.
     */
    Workflow updateWorkflow(final String spaceKey, final String workflowHandle, final String name, final String description, final String label, final String markup, final boolean canEditGlobalTemplate) throws com.brineren.workflow.WorkflowException;

    /**
     * Only spaceKey is marked nullable here, so implementations must accept a null key but may
     * assume a handle.
     */
    Workflow restoreWorkflowBackup(@Nullable String spaceKey, String workflowHandle) throws WorkflowException;

    void copyWorkflowToSpace(String spaceKey, String workflowId, boolean active) throws WorkflowException;

    /**
     * Returns a Workflow and declares no checked exception, unlike most other changing operations
     * here.
     */
    Workflow deleteWorkflow(String spaceKey, String workflowId);

    String getNameFromHandle(String workflowSpaceKey, String workflowHandle);

    String getGlobalWorkflowMarkup(String workflowId);

    List<Workflow> filterOnlyValidWorkflows(List<Workflow> workflows);

    boolean hasPageWorkflows(String spaceKey);

    /**
     * Takes a set of space keys and answers with a list of keys.
     */
    List<String> getSpacesWithWorkflows(Set<String> spaceKeys);
}
