/*
 * Sets the workflow state of pages in execute mode. For each page from getPagesFromParams it loads
 * the page's workflows, builds Parameters against that page's value store, and can switch to the
 * page's draft-space copy. It then checks that the state name exists in the states container and
 * calls the state service. MacroException and com.brineren.workflow.WorkflowException for a page
 * are passed to logMessage, and the loop continues.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.ipc.api.DefaultStateService;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.StateInDraftSpaceCondition;
import com.brineren.workflow.StateService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetStateMacro extends AbstractActionMacro
{
	private static final Logger log = LoggerFactory.getLogger(SetStateMacro.class);
	
	private WorkflowAccessor workflowAccessor;
	private StateService stateService;
	
	@Override
	protected String getName()
	{
		return "set-state";
	}

	@Override
	public String execute(final Map parameters, final String body, final RenderContext renderContext) throws MacroException
	{
	    if (!inExecuteMode(renderContext)) return "";
	    
		List<AbstractPage> pages = getPagesFromParams(parameters, renderContext);
		for (AbstractPage page : pages) {
			try
			{
				PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(page);
				// A page with no workflows is skipped without a message.
				if (pageWorkflows != null) {
					ValueStore valueStore = pageWorkflows.getValueStore();
					
					// Built per page because a missing state name defaults to this page's current
					// state.
					Parameters params = new Parameters(parameters, renderContext, valueStore); 
				
					if (params.draftSpace)
					{
						AbstractPage draftPage = StateInDraftSpaceCondition.getPageInDraftSpace(valueStore);
						if (draftPage == null)
						{
							log.warn("there is no draft page for " + page);
							// A missing draft page ends the whole macro, so pages after it in the
							// list are not processed.
							return "";
						}
						page = draftPage;
						pageWorkflows = workflowAccessor.getWorkflows(page);
						if (pageWorkflows == null)
						{
							log.warn("there are no workflows for draft page " + page);
							// A draft page without workflows is skipped and the loop moves to the
							// next page.
							continue;
						}
						valueStore = pageWorkflows.getValueStore();
						// The draft page's workflows are read back from its value store before the
						// states container is taken.
						pageWorkflows = valueStore.getPageWorkflows();
					}
					StatesContainer statesContainer = pageWorkflows.getStatesContainer();
					if (statesContainer == null) {
						throw new WorkflowException("The are no states defined for page " + page.getTitle());
					}
					
					// The name must exist in the page's states container; an unknown name raises a
					// WorkflowException.
					State state = statesContainer.getState(params.stateName);
					if (state == null) {
						throw new WorkflowException("Invalid state name '" + params.stateName + "'");
					}
									
					((DefaultStateService)stateService).setState(page, params.stateName, params.comment, false);
	
					
				}
			}
			catch (MacroException | com.brineren.workflow.WorkflowException e)
			{
				logMessage(renderContext, e);
			}
		}
		return "";
	}

	/**
	 * Field initializers run after the super constructor, so these get calls see the parameters
	 * and render context passed to it.
	 */
	private static class Parameters extends MacroParameters 
	{
		/**
		 * The state comes from "state" or the positional first parameter.
		 */
		String stateName = get(new String[]{"state", "0"});
		String comment;
		boolean approved = getFlagWithDefault("approved", true);
		/**
		 * Draft mode can be turned on by either "draft" or "draftspace" and is off by default.
		 */
		boolean draftSpace = getFlagWithDefault(new String[]{"draft", "draftspace"}, false);

		private Parameters(Map parameters, RenderContext renderContext, ValueStore valueStore) throws MacroException, WorkflowException
		{
			super(parameters, renderContext);
			// Comment references are replaced with the render context's value store, not the
			// page's. Without one there, the comment is kept as written.
			comment = get("comment", false);
			if (StringUtils.isNotBlank(comment)) {
				comment = replaceReferences(renderContext, comment);
			}

			// With no state given, the page's current state is used, so a page in "Review" is set
			// to "Review" again. A page with no state fails with "No state defined".
			if (!StringUtils.isNotBlank(this.stateName))
			{
				if (valueStore.getPageState() == null)
				{
					throw new WorkflowException("No state defined");
				}
				this.stateName = valueStore.getPageState().getState();
			}
			
		}
		
		/**
		 * Returns the body unchanged when the render context has no value store.
		 */
		public String replaceReferences(RenderContext renderContext, String body) 
		{
			ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
	        return valueStore != null ? valueStore.replaceReferences(body) : body;
		}
	}
	
	public void setWorkflowAccessor(WorkflowAccessor workflowAccessor)
	{
		this.workflowAccessor = workflowAccessor;
	}

	public void setStateService(StateService stateService) {
		this.stateService = stateService;
	}
	
}
