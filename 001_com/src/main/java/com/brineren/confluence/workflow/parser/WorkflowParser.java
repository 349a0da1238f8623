/*
 * Contract for turning a workflow's markup body into a Workflow model, either with or without a
 * given render context. Failures are reported as WorkflowException.
 */
package com.brineren.confluence.workflow.parser;

import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

/**
 * Workflow parser interface
 */
public interface WorkflowParser {

	public Workflow parseWorkflow(String workflowBody) throws WorkflowException ;

	public Workflow parseWorkflow(String workflowBody, RenderContext context) throws WorkflowException ;

}
