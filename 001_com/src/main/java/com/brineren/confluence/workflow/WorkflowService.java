package com.brineren.confluence.workflow;

import com.brineren.workflow.model.Workflow;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Manages space and global workflows and templates, identified by space key and workflow name.
 */
public interface WorkflowService {

    List<Workflow> getWorkflows(String spaceKey);

    Workflow getWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    List<Workflow> getAvailableWorkflowsTemplates(String spaceKey);

    List<Workflow> getPageWorkflowTemplates(String spaceKey);

    void activateWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    void deactivateWorkflow(String spaceKey, String workflowName);

    void hideWorkflowTemplate(String spaceKey, String templateName);

    void showWorkflowTemplate(String spaceKey, String templateName);

    Workflow addSpaceWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    Workflow addGlobalWorkflow(String workflowName) throws WorkflowException;

    /**
     * Both updateWorkflow overloads throw com.brineren.workflow.WorkflowException, a different
     * type from the WorkflowException in this package. Callers must catch it separately.
     */
    Workflow updateWorkflow(String oldWorkflowSpaceKey, String oldWorkflowName, String key, String description, String backup, String spaceKey, boolean init, boolean enable, boolean preview) throws com.brineren.workflow.WorkflowException;

    Workflow updateWorkflow(final String oldSpaceKey, final String oldWorkflowHandle, final String workflowName, final String targetSpaceKey, final String description, final String properties, final boolean isTemplate) throws com.brineren.workflow.WorkflowException;

    /**
     * The space key may be null.
     */
    Workflow restoreWorkflowBackup(@Nullable String spaceKey, String workflowName) throws WorkflowException;

    void copyWorkflowToSpace(String workflowName, String spaceKey, boolean updateExisting) throws WorkflowException;

    Workflow deleteWorkflow(String spaceKey, String workflowName);

    String getNameFromHandle(String workflowSpaceKey, String workflowHandle);

    String getGlobalWorkflowMarkup(String workflowId);

    List<Workflow> filterOnlyValidWorkflows(List<Workflow> workflows);

    boolean hasPageWorkflows(String spaceKey);

    List<String> getSpacesWithWorkflows(Set<String> spaceKeys);
}
