/*
 * Contract for storing and reading workflows at several levels: system workflows loaded by file
 * name, space workflow templates, production workflows, and their backups, copies and promotions.
 * It also covers sample workflow status and remote workflow repositories. Workflows pass through
 * these calls both as Workflow objects and as markup strings, and several getters and
 * renderWorkflow declare WorkflowException.
 */
package com.brineren.confluence.workflowcontainer;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.workflow.InvalidWorkflow;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowsRepository;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public interface WorkflowContainerManager{
    /**
     * Returns a String for the file name, where getSystemWorkflow returns a Workflow; both declare
     * WorkflowException.
     */
    String loadSystemWorkflow(String filename) throws WorkflowException;

    Workflow getSystemWorkflow(String filename) throws WorkflowException;

    /**
     * Turns a workflow body string into a Workflow and declares WorkflowException.
     */
    Workflow renderWorkflow(String workflowBody) throws WorkflowException;

    List<Workflow> getWorkflowTemplates(Space space);

    /**
     * Kept separate from getWorkflowTemplates and returns InvalidWorkflow entries for the same
     * space.
     */
    List<InvalidWorkflow> getInvalidWorkflowTemplates(Space space);

    List<Workflow> getAvailableWorkflowTemplates(Space space);

    RemoteWorkflowsRepository getRemoteWorkflows(boolean fresh);

    /**
     * The REST variant takes the same fresh flag as getRemoteWorkflows, plus a category id and a space key.
     */
    RestRemoteWorkflowsRepository getRestRemoteWorkflows(boolean fresh, String categoryId, String spaceKey);

    Workflow getWorkflowTemplate(String spaceKey, String workflowName) throws WorkflowException;

    /**
     * Takes the template's previous name separately from the workflow object, plus a flag marking
     * it as a sample workflow.
     */
    void saveWorkflowTemplate(String spaceKey, Workflow workflow, boolean sampleWorkflow, String originalWorkflowName);

    void createWorkflowTemplateBackup(String spaceKey, String workflowName, String newWorkflowName);

    /**
     * The space key may be null. The workflow is restored from the backup kept under its name.
     */
    Workflow restoreWorkflowBackup(@Nullable String spaceKey, String workflowName) throws WorkflowException;

    void removeWorkflowTemplate(String spaceKey, String workflowName);

    void copyWorkflowTemplate(String spaceKey, Workflow workflow);

    void promoteWorkflowTemplate(String spaceKey, Workflow workflow);

    boolean isGlobalWorkflowTemplateActive(String spaceKey, String workflowName);

    void setGlobalWorkflowActive(String spaceKey, String workflowName, boolean active);

    boolean isSampleWorkflow(String workflowName);

    boolean isWorkflowTemplateExists(String spaceKey, String workflowName);

    boolean isProductionWorkflowExists(String spaceKey, String workflowName);

    Workflow getProductionWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    void promoteProductionWorkflow(String spaceKey, Workflow workflow);

    void saveProductionWorkflow(String spaceKey, Workflow workflow, String originalName);

    void createProductionWorkflowBackup(String spaceKey, String workflowName, String newWorkflowName);

    void removeProductionWorkflow(String spaceKey, String workflowName);

    void setActiveProductionWorkflow(String spaceKey, Workflow workflow, boolean isActive);

    /**
     * Looks up production workflows by page and label rather than by space key, and declares
     * WorkflowException.
     */
    List<Workflow> getCachedProductionWorkflows(AbstractPage page, Label label) throws WorkflowException;

    /**
     * Overloaded to take either a page or a space.
     */
    boolean hasProductionWorkflows(AbstractPage page);

    boolean hasProductionWorkflows(Space space);

    List<Workflow> getAllProductionWorkflows(String spaceKey);

    int getCachedNumberOfProductionWorkflows();

    void copyProductionWorkflow(String spaceKey, Workflow workflow);

    String getDefaultApprovalWorkflowMarkup(String spaceKey);

    void registerSampleWorkflowsIfRequired();

    /**
     * Declared to return the concrete ArrayList type, not List.
     */
    ArrayList<String> getSampleWorkflowNames();

    /**
     * One setter for each SampleWorkflowStatusEnum constant (ENABLED, DISABLED, REMOVED);
     * getSampleWorkflowStatus reads the status back as that enum.
     */
    void setSampleWorkflowEnabled(Workflow workflow);

    void setSampleWorkflowDisabled(Workflow workflow);

    void setSampleWorkflowRemoved(Workflow workflow);

    SampleWorkflowStatusEnum getSampleWorkflowStatus(Workflow workflow);

    String getWorkflowMarkup(String workflowName);
}
