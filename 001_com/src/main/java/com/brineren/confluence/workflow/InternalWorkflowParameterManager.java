/*
 * Declares the plugin's internal parameter operations by joining ParameterResolver with the public
 * WorkflowParameterManager and adding space-level registration, supplier lookups and page
 * parameter queries. Three transition methods are inherited and restated here with Workflow.State
 * written out in full.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;
import com.brineren.workflow.WorkflowParameterManager;
import com.brineren.workflow.model.PageWorkflowParameter;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.List;
import java.util.Map;

public interface InternalWorkflowParameterManager
	extends ParameterResolver, WorkflowParameterManager
{
	void registerWorkflowParameter(String spaceKey, WorkflowParameter parameter);
	void unRegisterWorkflowParameter(String spaceKey, WorkflowParameter parameter);
	String getSpaceOrGlobalValue(String spaceKey, String parameterName);
	/**
	 * Bulk counterpart of the single-parameter registration above, taking a whole list for one
	 * space key.
	 */
	void registerWorkflowParameters(String spaceKey, List<WorkflowParameter> workflowParameters);
	/**
	 * Two lookups of a named supplier for a page: one returns the raw Object, the other a String.
	 */
	Object getSupplierValue(AbstractPage page, String supplierName);
	String getSupplierValueAsString(AbstractPage page, String supplierName);
	PageWorkflowParameters getPageWorkflowParameters(PageWorkflows pageWorkflows);
	/**
	 * showParamsWithEmptyValues also lists the parameters whose value is blank.
	 */
	List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey, boolean showParamsWithEmptyValues);
	void cleanPageWorkflowParameterValue(AbstractPage page, WorkflowParameter workflowParameter);
	boolean hasParametersForTransition(AbstractPage page);

	/**
	 * Returns the parameters tied to moving the page into targetState.
	 */
	@Override
	List<PageWorkflowParameter> getParametersForTransition(
		AbstractPage page, com.brineren.workflow.model.Workflow.State targetState
	);

	@Override
	boolean isTransitionAllowed(AbstractPage page, com.brineren.workflow.model.Workflow.State targetState);

	/**
	 * Keyed by String, each key holding a list of parameters; isAdmin is part of the lookup.
	 */
	@Override
	Map<String, List<PageWorkflowParameter>> getParametersForAnyTransition(
		AbstractPage page, com.brineren.workflow.model.Workflow.State currentState, boolean isAdmin
	);
	List<WorkflowParameter> getWorkflowParameters(PageWorkflows pageWorkflows);
}
