package com.brineren.confluence.workflow.model;

import java.util.List;

/**
 * Workflow UI element with a list of conditions
 */
public class WorkflowUiElement extends WorkflowElement
{

	/**
	 * A null list becomes an empty condition list in the superclass.
	 */
	public WorkflowUiElement(final List conditions)
	{
		super(conditions);
	}

}
