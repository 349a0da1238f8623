package com.brineren.workflow.model;

/**
 * The value of a workflow parameter on one page.
 */
public interface PageWorkflowParameter extends WorkflowParameter
{
    String getId();

    /**
     * True when the page has no value of its own and the workflow's value applies.
     */
    boolean isDefault();
}
