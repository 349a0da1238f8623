package com.brineren.confluence.workflow.model;

/**
 * A comment in workflow markup: kept with the workflow's elements, no effect on its behaviour.
 */
public class WorkflowComment extends WorkflowElement
{
	private final String body;

	public WorkflowComment(String body)
	{
		super(null);
		this.body = body;
	}

	public String getBody()
	{
		return body;
	}
}
