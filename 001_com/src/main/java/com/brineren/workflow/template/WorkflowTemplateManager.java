package com.brineren.workflow.template;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.Workflow;

import java.util.List;

/**
 * Templates exist globally and per space; the remove doc requires a space template name to match a
 * global definition.
 */
public interface WorkflowTemplateManager
{
    /**
     * Returns a <code>List</code> of all available workflow templates (i.e. global templates).
     * <p>
     * 
     * @return a <code>List</code> of all available workflow templates.
     */
    List<Workflow> getWorkflowTemplates();

    /**
     * Returns a <code>List</code> of available workflow templates for the space.
     * <p>
     * 
     * @param space the associated space.
     * 
     * @return a <code>List</code> of available workflow templates.
     */
    List<Workflow> getWorkflowTemplates(Space space);

    /**
     * Creates a workflow template associated with the space.
     * 
     * @param space the associated space.
     * @param workflowMarkup the markup of the workflow.
     */
    void addWorkflowTemplate(Space space, String workflowMarkup) throws WorkflowException;

    /**
     * Removes a workflow template associated with the space.
     * 
     * @param space the associated space.
     * @param templateName the type name of the workflow, which must match a template in the global definitions
     */
    void removeWorkflowTemplate(Space space, String templateName);

    void copyGlobalTemplate(String name);

    /**
     * Deactivate and activate declare WorkflowException, unlike copyGlobalTemplate, so callers
     * must handle a failure for these two.
     */
    void deactivateGlobalTemplate(String name) throws WorkflowException;
    
    void activateGlobalTemplate(String name) throws WorkflowException;

}
