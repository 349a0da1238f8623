package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;
import com.brineren.workflow.WorkflowParameterManager;
import com.brineren.workflow.model.PageWorkflowParameter;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.List;
import java.util.Map;

/**
 * Joins ParameterResolver and WorkflowParameterManager and adds space, global and page level
 * parameter operations.
 */
public interface InternalWorkflowParameterManager
	extends ParameterResolver, WorkflowParameterManager
{
	void registerWorkflowParameter(String spaceKey, WorkflowParameter parameter);
	void unRegisterWorkflowParameter(String spaceKey, WorkflowParameter parameter);
	/**
	 * Takes the space value of a parameter, or the global value when the space has none.
	 */
	String getSpaceOrGlobalValue(String spaceKey, String parameterName);
	void registerWorkflowParameters(String spaceKey, List<WorkflowParameter> workflowParameters);
	Object getSupplierValue(AbstractPage page, String supplierName);
	String getSupplierValueAsString(AbstractPage page, String supplierName);
	PageWorkflowParameters getPageWorkflowParameters(PageWorkflows state);
	/**
	 * includeGlobals adds global parameters to those of the space.
	 */
	List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey, boolean includeGlobals);
	void cleanPageWorkflowParameterValue(AbstractPage page, WorkflowParameter parameterName);
	boolean hasParametersForTransition(AbstractPage page);

	@Override
	List<PageWorkflowParameter> getParametersForTransition(
		AbstractPage page, com.brineren.workflow.model.Workflow.State transition
	);

	@Override
	boolean isTransitionAllowed(AbstractPage page, com.brineren.workflow.model.Workflow.State transition);

	@Override
	Map<String, List<PageWorkflowParameter>> getParametersForAnyTransition(
		AbstractPage page, com.brineren.workflow.model.Workflow.State transition, boolean strictMode
	);
	List<WorkflowParameter> getWorkflowParameters(PageWorkflows pageWorkflows);
}
