/*
 * Shows an item only when the page has an ad hoc workflow whose parameters include at least one
 * marked as editable on the page. It checks hasWorkflow first, then loads the page's workflows,
 * resolves their parameters and scans them. A missing page, no workflow, a null workflow set or a
 * WorkflowException all hide the item.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.Map;

public class HasPageEditableWorkflowParametersCondition extends AbstractPageWorkflowCondition {

	private final WorkflowAccessor workflowAccessor;
	private final InternalWorkflowParameterManager workflowParameterManager;

	public HasPageEditableWorkflowParametersCondition(
			WorkflowContainerManager workflowContainerManager,
			AdhocWorkflowManager adhocWorkflowManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			WorkflowPermissionManager workflowPermissionManager,
			WorkflowAccessor workflowAccessor,
			InternalWorkflowParameterManager workflowParameterManager
	) {
		super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
		this.workflowAccessor = workflowAccessor;
		this.workflowParameterManager = workflowParameterManager;
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		AbstractPage page = getPage(context);

		if (page == null) {
			return false;
		}

		// Checking hasWorkflow first skips the workflow and parameter lookups for pages without a
		// workflow.
		if (adhocWorkflowManager.hasWorkflow(page)) {
			try {
				PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(page);
				// A page can report a workflow yet resolve no PageWorkflows, and that case counts
				// as nothing to edit.
				if (pageWorkflows == null) {
					return false;
				}
				PageWorkflowParameters workflowParameters = workflowParameterManager
						.getPageWorkflowParameters(pageWorkflows);
				return isAnyWorkflowParamPageEditable(workflowParameters);
			} catch (WorkflowException ignored) {
				return false;
			}
		}

		return false;
	}

	private boolean isAnyWorkflowParamPageEditable(PageWorkflowParameters workflowParameters) {
		// Stops at the first page-editable parameter; an empty parameter set returns false.
		for (WorkflowParameter workflowParameter : workflowParameters) {
			if (workflowParameter.isPageEditable()) {
				return true;
			}
		}
		return false;
	}
}
