/*
 * Stores and maintains workflow templates, either global (a null space key) or tied to one space,
 * by delegating storage to the workflow container manager. Adding a template renders the markup,
 * validates it, and rejects markup errors, an empty name or a name already used in the same scope
 * before saving. Removing a global template also removes every link to it from spaces and space
 * labels kept by the linked template manager. Activating, deactivating and copying a global
 * template first look it up and do nothing but log when it cannot be loaded.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.DefaultPageManager;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.brineren.workflow.template.WorkflowTemplateManager;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultWorkflowTemplateManager implements WorkflowTemplateManager
{
	private static final Logger log = LoggerFactory.getLogger(DefaultPageManager.class);
	private final WorkflowContainerManager workflowContainerManager;
	private final LinkedTemplateManager linkedTemplateManager;

	public DefaultWorkflowTemplateManager(WorkflowContainerManager workflowContainerManager,
	                                      LinkedTemplateManager linkedTemplateManager)
	{
		this.workflowContainerManager = workflowContainerManager;
		this.linkedTemplateManager = linkedTemplateManager;
	}

	public List<Workflow> getWorkflowTemplates()
	{
		return convertWorkflowList(workflowContainerManager.getAvailableWorkflowTemplates(null));
	}

	public List<Workflow> getAllWorkflowTemplates()
	{
		return convertWorkflowList(workflowContainerManager.getWorkflowTemplates(null));
	}

	public List<Workflow> getWorkflowTemplates(Space space)
	{
		return convertWorkflowList(workflowContainerManager.getWorkflowTemplates(space));
	}

	public void addWorkflowTemplate(Space space, String workflowMarkup) throws WorkflowException
	{
		com.brineren.confluence.workflow.Workflow workflow = workflowContainerManager.renderWorkflow(workflowMarkup);
		// The error message is read only after validateWorkflow, so any problem validation finds
		// is raised as a WorkflowUserException carrying that message.
		workflow.validateWorkflow();
		if (TextUtils.stringSet(workflow.getErrorMessage()))
		{
			throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage());
		}

		// A name is required because templates are found, checked for duplicates and removed by
		// name.
		if (!TextUtils.stringSet(workflow.getName()))
		{
			throw new WorkflowUserException("brineren.awp.designer.error.workflow.name.empty");
		}

		//check workflow name exist
		com.brineren.confluence.workflow.Workflow existingTemplate = workflowContainerManager.getWorkflowTemplate(
				space != null ? space.getKey() : null, workflow.getName());
		// The duplicate check is per scope: adding a template named "Review" twice to one space
		// fails the second time, and that failure is a plain WorkflowException with localized
		// text, not a WorkflowUserException.
		if (existingTemplate != null)
		{
			throw new WorkflowException(ConfluenceActionSupport.getTextStatic("cw.spaceadmin.addWorkflowAlreadyExist"));
		}

		// A null space saves the template in the global scope, the same scope the duplicate check
		// searched.
		workflowContainerManager.saveWorkflowTemplate(space != null ? space.getKey() : null, workflow, false, null);
	}

	public void addWorkflowTemplate(String workflowMarkup) throws WorkflowException
	{
		// Markup added without a space becomes a global template.
		addWorkflowTemplate(null, workflowMarkup);
	}

	public void removeWorkflowTemplate(Space space, String workflowName)
	{
		// A null space is treated as global, which also triggers the link cleanup that space-level
		// removal skips.
		if (space == null)
		{
			removeGlobalWorkflowTemplate(workflowName);
		}
		else
		{
			workflowContainerManager.removeWorkflowTemplate(space.getKey(), workflowName);
		}
	}

	public void removeGlobalWorkflowTemplate(String workflowName)
	{
		// The template is deleted first; the links are then found by name alone, so the cleanup
		// does not depend on the template still existing.
		workflowContainerManager.removeWorkflowTemplate(null, workflowName);

		//remove any links
		List<String> linkedSpaceKeys = linkedTemplateManager.getLinkedSpaces(workflowName);
		// Each space linked to this template name is unlinked.
		for (String spaceKey : linkedSpaceKeys)
		{
			linkedTemplateManager.removeTemplateLink(spaceKey, workflowName);
		}

		List<String> linkedSpaceLabels = linkedTemplateManager.getLinkedSpaceLabels(workflowName);
		// Links made through space labels are removed as well.
		for (String spaceLabel : linkedSpaceLabels)
		{
			linkedTemplateManager.removeSpaceLabelLink(spaceLabel, workflowName);
		}
	}

	public void activateGlobalTemplate(String workflowName) throws WorkflowException
	{
		toggleWorkflowActive(workflowName, true);
	}

	public void deactivateGlobalTemplate(String workflowName) throws WorkflowException
	{
		toggleWorkflowActive(workflowName, false);
	}

	public void copyGlobalTemplate(String workflowName)
	{
		com.brineren.confluence.workflow.Workflow workflow = null;
		try
		{
			// A global template that cannot be loaded is only logged, and the copy is skipped.
			workflow = workflowContainerManager.getWorkflowTemplate(null, workflowName);
		}
		catch (com.brineren.confluence.workflow.WorkflowException e1)
		{
			log.info("global workflow template not found: " + workflowName);
		}
		if (workflow != null)
		{
			// The copy is made in the global scope, given by the null first argument.
			workflowContainerManager.copyWorkflowTemplate(null, workflow);
		}
	}

	protected void toggleWorkflowActive(String workflowName, boolean active) throws WorkflowException
	{
		com.brineren.confluence.workflow.Workflow workflow = null;
		try
		{
			workflow = workflowContainerManager.getWorkflowTemplate(null, workflowName);
		}
		catch (com.brineren.confluence.workflow.WorkflowException e)
		{
			// As in copying, a failed lookup is logged and leaves workflow null, so the toggle
			// below is skipped without an exception.
			log.info("global workflow template not found: " + workflowName);
		}

		if (workflow != null)
		{
			// A template that exists but carries an error message cannot change state; it throws,
			// while a missing template is silently ignored.
			if (TextUtils.stringSet(workflow.getErrorMessage()))
			{
				throw new WorkflowException(workflow.getErrorMessage());
			}

			workflowContainerManager.setGlobalWorkflowActive(null, workflowName, active);
		}
	}

	protected List<Workflow> convertWorkflowList(List<com.brineren.confluence.workflow.Workflow> list)
	{
		List<Workflow> workflowList = new ArrayList<Workflow>();
		for (com.brineren.confluence.workflow.Workflow workflow : list)
		{
			// Elements are added unchanged into a new list of the model Workflow type.
			workflowList.add(workflow);
		}
		return workflowList;
	}

}
