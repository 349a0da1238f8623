/*
 * Workflow implementation that holds only markup, a name and an error message. It reports itself
 * inactive and not inverting labels, and it returns null for state names, states, label names,
 * description and parameters, so callers must handle null from those methods.
 */
package com.brineren.confluence.workflow;

import com.brineren.workflow.model.WorkflowParameter;

import java.util.List;

public class InvalidWorkflow implements com.brineren.workflow.model.Workflow
{
	/**
	 * Package-private fields, filled by the three-argument constructor or by the setters.
	 */
	String workflowMarkup;
	String name;
	String errorMessage;

	/**
	 * Leaves all three fields null until the setters fill them.
	 */
	public InvalidWorkflow()
	{

	}

	public InvalidWorkflow(String workflowMarkup, String name, String errorMessage)
	{
		this.workflowMarkup = workflowMarkup;
		this.name = name;
		this.errorMessage = errorMessage;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getWorkflowMarkup()
	{
		return workflowMarkup;
	}

	@Override
	public List<String>getStateNames()
	{
		return null;
	}

	@Override
	public List<com.brineren.workflow.model.Workflow.State> getWorkflowStates()
	{
		return null;
	}

	@Override
	@Deprecated
	public String getLabelName()
	{
		return null;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public String getDescription()
	{
		return null;
	}

	/**
	 * Hex form of the name's String hash code, so equal names give equal hashes; for example, name
	 * "a" hashes to 97, giving "61". A null name throws NullPointerException.
	 */
	public String getWorkflowHash()
	{
		return Integer.toHexString(name.hashCode());
	}

	public void setWorkflowMarkup(String workflowMarkup)
	{
		this.workflowMarkup = workflowMarkup;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	@Override
	public List<String> getLabelNames() {
		return null;
	}

	@Override
	public boolean isInvertLabels() {
		return false;
	}

	@Override
	public List<WorkflowParameter> getWorkflowParameters() {
		return null;
	}
}
