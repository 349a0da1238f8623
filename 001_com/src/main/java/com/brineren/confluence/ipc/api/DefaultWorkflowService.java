/*
 * Exposes workflow operations for pages and spaces by handing each call to a manager: page
 * workflows go to the adhoc workflow manager, space workflows to the container manager's
 * production store, and templates to the template manager. Markup is always rendered into a
 * Workflow by the container manager before anything is saved. Lookups that fail with a workflow
 * exception come back as null or an empty list instead of throwing. The header/footer HTML map is
 * built from the page sections renderer, using the workflows found through the inherited workflow
 * accessor.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.workflow.PageSectionsManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowService;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DefaultWorkflowService extends AbstractAdhocService implements WorkflowService
{
	private static final Logger log = Logger.getLogger(DefaultWorkflowService.class);
	private final WorkflowConfigurationManager workflowConfigurationManager;
	private final WorkflowContainerManager workflowContainerManager;
	private final AdhocWorkflowManager adhocWorkflowManager;
	private final WorkflowTemplateManager workflowTemplateManager;
	private final PageSectionsManager pageSectionsManager;

	public DefaultWorkflowService(UserAccessor userAccessor, WorkflowAccessor workflowAccessor,
	                              StateManager stateManager, WorkflowConfigurationManager workflowConfigurationManager,
	                              WorkflowContainerManager workflowContainerManager,
	                              AdhocWorkflowManager adhocWorkflowManager,
	                              WorkflowTemplateManager workflowTemplateManager,
	                              PageSectionsManager pageSectionsManager)
	{
		// The superclass receives the workflow accessor, which getActiveWorkflows and
		// getWorkflowHtmlElements read below.
		super(userAccessor, workflowAccessor, stateManager);
		this.workflowConfigurationManager = workflowConfigurationManager;
		this.workflowContainerManager = workflowContainerManager;
		this.adhocWorkflowManager = adhocWorkflowManager;
		this.workflowTemplateManager = workflowTemplateManager;
		this.pageSectionsManager = pageSectionsManager;
	}

	public String getVersion()
	{
		// The version is read from the stored configuration on every call, not cached here.
		return workflowConfigurationManager.getConfiguration().getVersion();
	}

	public Workflow loadWorkflow(ContentEntityObject content, String workflowMarkup) throws WorkflowException
	{
		// The cast means content must be an AbstractPage; any other ContentEntityObject fails with
		// a ClassCastException before any markup is rendered.
		AbstractPage page = (AbstractPage) content;
		Workflow workflow = workflowContainerManager.renderWorkflow(workflowMarkup);
		// The result is whatever savePageWorkflow returns, not necessarily the instance just
		// rendered.
		return adhocWorkflowManager.savePageWorkflow(page, workflow, true);
	}

	public Workflow loadWorkflow(Space space, String workflowMarkup) throws WorkflowException
	{
		Workflow workflow = workflowContainerManager.renderWorkflow(workflowMarkup);
		// The workflow is stored under the space key with an empty string as the third argument,
		// and the rendered instance itself is returned.
		workflowContainerManager.saveProductionWorkflow(space.getKey(), workflow, "");
		return workflow;
	}

	public void removeWorkflow(ContentEntityObject content)
	{
		AbstractPage page = (AbstractPage) content;
		adhocWorkflowManager.removeWorkflow(page);
	}

	public void removeWorkflow(Space space, String workflowName)
	{
		workflowContainerManager.removeProductionWorkflow(space.getKey(), workflowName);
	}

	public Workflow getWorkflow(ContentEntityObject content)
	{
		try
		{
			AbstractPage page = (AbstractPage) content;
			return adhocWorkflowManager.getPageWorkflow(page);
		}
		catch (WorkflowException e)
		{
			// A failed lookup becomes null, so callers must null-check instead of catching.
			return null;
		}
	}

	public void activateSpaceWorkflow(Space space, String workflowName)
	{
		// Both public activation methods share one helper and differ only in the flag passed.
		activateSpaceWorkflow(true, space.getKey(), workflowName);
	}

	public void deactivateSpaceWorflow(Space space, String workflowName)
	{
		activateSpaceWorkflow(false, space.getKey(), workflowName);
	}

	public Workflow getWorkflow(Space space, String workflowName)
	{
		try
		{
			return workflowContainerManager.getProductionWorkflow(space.getKey(), workflowName);
		}
		catch (WorkflowException e)
		{
			return null;
		}
	}

	public List<com.brineren.workflow.model.Workflow> getWorkflows(Space space)
	{
		// The container's Workflow list is copied into a list typed with the model Workflow the
		// service interface returns.
		return convertWorkflowList(workflowContainerManager.getAllProductionWorkflows(space.getKey()));
	}

	public List<com.brineren.workflow.model.Workflow> getActiveWorkflows(ContentEntityObject content)
	{
		try
		{
			PageWorkflows pageWorkflows = workflowAccessor.getWorkflows((AbstractPage) content);
			// A page with no workflows gives null here; that case and a lookup exception both end
			// in the empty list below.
			if (pageWorkflows != null)
			{
				return convertWorkflowList(pageWorkflows.getWorkflows());
			}
		}
		catch (com.brineren.confluence.workflow.WorkflowException e)
		{
		}
		// Collections.emptyList is immutable, so callers must not try to add to this result.
		return Collections.emptyList();
	}

	@Deprecated
	public List<com.brineren.workflow.model.Workflow> getWorkflowTemplates()
	{
		// The deprecated template methods forward unchanged to the template manager.
		return workflowTemplateManager.getWorkflowTemplates();
	}

	@Deprecated
	public void addWorkflowTemplate(Space space, String workflowMarkup) throws WorkflowException
	{
		workflowTemplateManager.addWorkflowTemplate(space, workflowMarkup);
	}

	@Deprecated
	public void removeWorkflowTemplate(Space space, String workflowName)
	{
		workflowTemplateManager.removeWorkflowTemplate(space, workflowName);
	}

	@Deprecated
	public List<com.brineren.workflow.model.Workflow> getWorkflowTemplates(Space space)
	{
		return workflowTemplateManager.getWorkflowTemplates(space);
	}

	protected void activateSpaceWorkflow(boolean activate, String spaceKey, String workflowName)
	{
		try
		{
			// If no workflow has this name, nothing is changed or saved.
			Workflow workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
			if (workflow != null)
			{
				workflow.setActive(activate);
				// The flag is set on the loaded workflow and then saved back, with null as the
				// third argument rather than the empty string loadWorkflow uses.
				workflowContainerManager.saveProductionWorkflow(spaceKey, workflow, null);
			}
		}
		catch (com.brineren.confluence.workflow.WorkflowException e)
		{
			// A failure is only logged, so callers of the public activate methods get no signal
			// that it failed.
			log.error("Could not set active=" + activate + " on workflow '" + workflowName + "' in space " + spaceKey, e);
		}
	}

	protected List<com.brineren.workflow.model.Workflow> convertWorkflowList(List<Workflow> list)
	{
		List<com.brineren.workflow.model.Workflow> workflowList = new ArrayList<com.brineren.workflow.model.Workflow>();
		// Each element is added as it stands, so the new list holds the same objects, while adding
		// or removing entries in it leaves the source list alone.
		for (Workflow workflow : list)
		{
			workflowList.add(workflow);
		}
		return workflowList;
	}

	public String getCustomThemeWorkflowHtml(ContentEntityObject content)
	{
		return "";
	}

	public Map<String, String> getWorkflowHtmlElements(ContentEntityObject content)
	{
		// The one-argument form asks for the non-published rendering.
		return getWorkflowHtmlElements(content, false);
	}

	@Override
	public Map<String, String> getWorkflowHtmlElements(ContentEntityObject content, boolean publishedVersion)
	{
		// Capacity 5 is room for the three keys that are always put: header, footer and menu.
		Map<String, String> htmlMap = new HashMap<String, String>(5);
		// Workflows are looked up on the latest version of the content, so an older version passed
		// in gets the current page's header and footer.
		PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows((AbstractPage) content.getLatestVersion());
		if (pageWorkflows != null)
		{
			// The renderer gets null as its second argument; only its header and footer are used.
			final PageSectionsManager.PageSections pageSections = pageSectionsManager.renderPageSections(pageWorkflows, null, publishedVersion);
			htmlMap.put("header", pageSections.getHeader());
			htmlMap.put("footer", pageSections.getFooter());
		}
		else
		{
			// With no page workflows the map still has both keys, as empty strings, so callers can
			// read them without a null check.
			htmlMap.put("header", "");
			htmlMap.put("footer", "");
		}
		// The menu entry is always the empty string.
		htmlMap.put("menu", "");
		return htmlMap;
	}

}
