/*
 * Manages the workflows a space administrator sees and changes: space production workflows, space
 * templates, global templates and global templates linked to a space. Each workflow is addressed
 * by a string handle made of a type prefix plus the hash code of its name. createHandle builds a
 * handle; getWorkflowTypeFromHandle and getNameFromHandle reverse it, finding the name by scanning
 * the workflows of that type for a matching hash. Public operations decode the handle first, then
 * switch on the type to call the container manager, the linked-template manager or the template
 * manager. Saves pass through saveWorkflow, which checks for rename conflicts and markup errors
 * before storing.
 */
package com.brineren.confluence.workflow.spaceadmin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.Workflow.WorkflowType;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.model.WorkflowParameter;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.brineren.workflow.template.WorkflowTemplateManager;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Provided methods for management of workflows in a space
 * The workflow id's are build as follows:
 * <p/>
 * SPACE =  "spaceworkflow-" + {workflowname}.hashCode() (workflow created and stored in the space)
 * SPACE_TEMPLATE =  "spaceworkflowtemplate-" + {workflowname}.hashCode() (workflow template created and store in the space)
 * LINKED_SPACE = "linkedglobaltemplate-" + {workflowname}.hashCode() (global workflow template linked to the space)
 * GLOBALE_TEMPLATE =  "globaltemplate-" + {workflowname}.hashCode() (global workflow template)
 */
public class DefaultWorkflowSpaceAdminService implements WorkflowSpaceAdminService {
	private static final Logger log = Logger.getLogger(DefaultWorkflowSpaceAdminService.class);

	/**
	 * Handle prefixes, one per workflow type. Each ends in a hyphen, so "spaceworkflowtemplate-"
	 * does not start with "spaceworkflow-" and a prefix test cannot mistake one type for the
	 * other.
	 */
	public static final String SPACE_WORKFLOW_ID = "spaceworkflow-";
	public static final String SPACE_WORKFLOW_TEMPLATE_ID = "spaceworkflowtemplate-";
	public static final String LINKED_GLOBAL_TEMPLATE_ID = "linkedglobaltemplate-";
	public static final String GLOBAL_TEMPLATE_ID = "globaltemplate-";

	/**
	 * Shared collaborators. A null space key passed to the container manager addresses the global
	 * level, as in the global-template branches below.
	 */
	protected final WorkflowContainerManager workflowContainerManager;
	protected final LinkedTemplateManager linkedTemplateManager;
	protected final WorkflowParser workflowParser;
	protected final WorkflowTemplateManager workflowTemplateManager;
	protected final SpaceManager spaceManager;
	protected final AdhocWorkflowDao adhocWorkflowDao;
	protected final WorkflowsFeatureManager workflowsFeatureManager;

	/**
	 * The qualifier makes Spring inject the bean named workflowTemplateManager for that parameter.
	 */
	public DefaultWorkflowSpaceAdminService(WorkflowContainerManager workflowContainerManager,
											LinkedTemplateManager linkedTemplateManager,
											WorkflowParser workflowParser,
											@Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager,
											SpaceManager spaceManager,
											AdhocWorkflowDao adhocWorkflowDao,
											WorkflowsFeatureManager workflowsFeatureManager) {
		this.workflowContainerManager = workflowContainerManager;
		this.linkedTemplateManager = linkedTemplateManager;
		this.workflowParser = workflowParser;
		this.workflowTemplateManager = workflowTemplateManager;
		this.spaceManager = spaceManager;
		this.adhocWorkflowDao = adhocWorkflowDao;
		this.workflowsFeatureManager = workflowsFeatureManager;
	}

	/**
	 * Returns linked global templates first and space production workflows after them, each group
	 * sorted by name without regard to case. The returned objects are changed in place: each gets
	 * its handle, its type and, for linked ones, its active flag.
	 */
	@Override
	public List<Workflow> getWorkflows(String spaceKey) {
		List<Workflow> workflows = new ArrayList<Workflow>();
		// Add all workflow templates linked to this space
		List<Workflow> linkedWorkflows = linkedTemplateManager.getLinkedTemplates(spaceKey);
		// The linked templates are cast to the concrete workflow class to set handle and type.
		// Their active flag is replaced by the per-space status of that global template.
		for (Workflow workflow : linkedWorkflows) {
			((com.brineren.confluence.workflow.Workflow) workflow).setHandle(DefaultWorkflowSpaceAdminService.createHandle(WorkflowType.LINKED_SPACE, workflow));
			((com.brineren.confluence.workflow.Workflow) workflow).setType(WorkflowType.LINKED_SPACE);
			((com.brineren.confluence.workflow.Workflow) workflow).setActive(workflowContainerManager.isGlobalWorkflowTemplateActive(spaceKey, workflow.getName()));
		}
		// Sorting runs after the loop, so the handles already reflect the final names; a
		// case-insensitive comparison places "alpha" before "Beta".
		List<Workflow> sortedLstLinkedWorkflows = linkedWorkflows.stream().sorted(Comparator.comparing(Workflow::getName, String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());
		workflows.addAll(sortedLstLinkedWorkflows);

		// Add all workflows on the space level
		List<com.brineren.confluence.workflow.Workflow> spaceWorkflows = workflowContainerManager.getAllProductionWorkflows(spaceKey);
		for (com.brineren.confluence.workflow.Workflow workflow : spaceWorkflows) {
			workflow.setHandle(DefaultWorkflowSpaceAdminService.createHandle(WorkflowType.SPACE, workflow));
			workflow.setType(WorkflowType.SPACE);
		}
		List<Workflow> sortedLstSpaceWorkflow = spaceWorkflows.stream().sorted(Comparator.comparing(Workflow::getName, String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());
		workflows.addAll(sortedLstSpaceWorkflow);
		return workflows;
	}

	/**
	 * Resolves the handle to a loaded workflow with its type set, or returns null when no workflow
	 * has a name matching the handle.
	 */
	@Override
	public Workflow getWorkflow(String spaceKey, String workflowHandle) throws WorkflowException {
		return getWorkflowTemplate(spaceKey, workflowHandle);
	}

	/**
	 * Offers the global templates a space could link. A template qualifies only if it is globally
	 * active and not already linked to this space. Its active flag is then overwritten with the
	 * per-space status, so the returned flag no longer means global activity.
	 */
	@Override
	public List<Workflow> getAvailableWorkflows(String spaceKey) {
		List<Workflow> workflows = new ArrayList<Workflow>();
		// Add all active global templates not already linked to this space
		List<com.brineren.confluence.workflow.Workflow> globalTemplates = workflowContainerManager.getWorkflowTemplates(null);
		List<String> linkedWorkflowNames = linkedTemplateManager.getLinkedTemplateNames(spaceKey);
		for (com.brineren.confluence.workflow.Workflow workflow : globalTemplates) {
			if (!linkedWorkflowNames.contains(workflow.getName()) && workflow.isActive()) {
				workflow.setHandle(DefaultWorkflowSpaceAdminService.createHandle(WorkflowType.GLOBALE_TEMPLATE, workflow));
				workflow.setType(WorkflowType.GLOBALE_TEMPLATE);
				workflow.setActive(workflowContainerManager.isGlobalWorkflowTemplateActive(spaceKey, workflow.getName()));
				workflows.add(workflow);
			}
		}
		return workflows;
	}

	/**
	 * Space-level templates come first and are returned unfiltered. Only globally active global
	 * templates follow, and those carry the per-space active status in place of the global one.
	 */
	@Override
	public List<Workflow> getPageWorkflowTemplates(String spaceKey) {
		List<Workflow> templates = new ArrayList<Workflow>();

		// Check for page workflow templates on the space level
		for (Workflow template : workflowTemplateManager.getWorkflowTemplates(spaceManager.getSpace(spaceKey))) {
			com.brineren.confluence.workflow.Workflow spaceTemplate = (com.brineren.confluence.workflow.Workflow) template;
			spaceTemplate.setHandle(DefaultWorkflowSpaceAdminService.createHandle(WorkflowType.SPACE_TEMPLATE, spaceTemplate));
			spaceTemplate.setType(WorkflowType.SPACE_TEMPLATE);
			templates.add(spaceTemplate);
		}

		// Check all global page workflow templates
		for (Workflow template : workflowTemplateManager.getWorkflowTemplates()) {
			if (template.isActive()) {
				com.brineren.confluence.workflow.Workflow globalTemplate = (com.brineren.confluence.workflow.Workflow) template;
				globalTemplate.setHandle(DefaultWorkflowSpaceAdminService.createHandle(WorkflowType.GLOBALE_TEMPLATE, template));
				globalTemplate.setType(WorkflowType.GLOBALE_TEMPLATE);
				globalTemplate.setActive(workflowContainerManager.isGlobalWorkflowTemplateActive(spaceKey, template.getName()));
				templates.add(globalTemplate);
			}
		}
		return templates;
	}

	/**
	 * Handles of unknown or unresolvable types are ignored without error. Only the global-template
	 * and space cases do anything; a linked-template handle falls to the default branch.
	 */
	@Override
	public void activateWorkflow(String spaceKey, String workflowId) throws WorkflowException {
		String workflowName = getNameFromHandle(spaceKey, workflowId);
		WorkflowType type = getWorkflowTypeFromHandle(workflowId);
		if (type != null && TextUtils.stringSet(workflowName)) {
			com.brineren.confluence.workflow.Workflow workflow = null;
			switch (type) {
				// The markup is re-parsed so that a template with errors is rejected before it
				// gets linked to the space.
				case GLOBALE_TEMPLATE:
					// parse the template body from the dao, not the container
					workflow = workflowParser.parseWorkflow(adhocWorkflowDao.getWorkflowTemplateBody(null, workflowName));
					if (workflow != null && TextUtils.stringSet(workflow.getErrorMessage())) {
						throw new WorkflowUserException(workflow.getErrorMessage());
					}
					linkedTemplateManager.addTemplateLink(spaceKey, workflowName);
					break;
				// A stored workflow carrying an error message cannot be activated; the user
				// exception carries the message back.
				case SPACE:
					workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
					if (workflow != null && TextUtils.stringSet(workflow.getErrorMessage())) {
						throw new WorkflowUserException(workflow.getErrorMessage());
					}
					workflowContainerManager.setActiveProductionWorkflow(spaceKey, workflow, true);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void deactivateWorkflow(String spaceKey, String workflowId) {
		String workflowName = getNameFromHandle(spaceKey, workflowId);
		WorkflowType type = getWorkflowTypeFromHandle(workflowId);
		if (type != null && TextUtils.stringSet(workflowName)) {
			com.brineren.confluence.workflow.Workflow workflow = null;
			switch (type) {
				case LINKED_SPACE:
				case GLOBALE_TEMPLATE:
					linkedTemplateManager.removeTemplateLink(spaceKey, workflowName);
					break;
				case SPACE:
					try {
						workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
						workflowContainerManager.setActiveProductionWorkflow(spaceKey, workflow, false);
					} catch (WorkflowException e) {
						log.error("Error trying to load space workflow  " + spaceKey + " : " + workflowName, e);
						throw new IllegalStateException("Could not deactivate space workflow: " + workflowName, e);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void hideWorkflowTemplate(String spaceKey, String workflowId) {
		toggleWorkflow(spaceKey, workflowId, false);
	}

	@Override
	public void showWorkflowTemplate(String spaceKey, String workflowId) {
		toggleWorkflow(spaceKey, workflowId, true);
	}

	/**
	 * Shared by hide and show. For a global template it changes only the per-space flag, and only
	 * when a space key is given. For a space template it changes the template's own active flag
	 * and saves it. A load or save failure is logged and not rethrown, so callers see no error.
	 */
	private void toggleWorkflow(String spaceKey, String workflowId, boolean show) {
		String workflowName = getNameFromHandle(spaceKey, workflowId);
		WorkflowType type = getWorkflowTypeFromHandle(workflowId);
		if (type != null && TextUtils.stringSet(workflowName)) {
			if (type.equals(WorkflowType.GLOBALE_TEMPLATE)) {
				if (TextUtils.stringSet(spaceKey)) {
					workflowContainerManager.setGlobalWorkflowActive(spaceKey, workflowName, show);
				}
			} else if (type.equals(WorkflowType.SPACE_TEMPLATE)) {
				try {
					com.brineren.confluence.workflow.Workflow workflow = workflowContainerManager.getWorkflowTemplate(spaceKey, workflowName);
					workflow.setActive(show);
					// Passing null as the last argument saves the template under its current name,
					// with no previous name for a rename.
					workflowContainerManager.saveWorkflowTemplate(spaceKey, workflow, false,null);
				} catch (WorkflowException e) {
					log.error("Error trying to change status of space template: " + workflowName, e);
				}
			}
		}
	}


	/**
	 * Add a new workflow to selected space
	 *
	 * @return the added workflow, or null if the markup is empty
	 */
	@Override
	public Workflow addSpaceWorkflow(String spaceKey, String workflowMarkup) throws WorkflowException {
		// The markup must parse, validate and name the workflow before anything is stored. Empty
		// markup returns null rather than throwing.
		if (TextUtils.stringSet(workflowMarkup)) {
			com.brineren.confluence.workflow.Workflow workflow = workflowParser.parseWorkflow(workflowMarkup);
			workflow.validateWorkflow();
			if (TextUtils.stringSet(workflow.getErrorMessage())) {
				throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage());
			}
			if (!TextUtils.stringSet(workflow.getName())) {
				throw new WorkflowUserException("brineren.awp.designer.error.workflow.name.empty");
			}
			// Names are unique per space; an existing production workflow with the parsed name
			// blocks the add.
			Workflow existingWorkflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflow.getName());
			if (existingWorkflow != null) {
				throw new WorkflowException(ConfluenceActionSupport.getTextStatic("cw.spaceadmin.addWorkflowAlreadyExist"));
			}
			// The returned object's key is set to its handle, so callers can address it right
			// away, e.g. a workflow named "ab" gets key "spaceworkflow-3105".
			String workflowId = DefaultWorkflowSpaceAdminService.createHandle(WorkflowType.SPACE, workflow);
			workflowContainerManager.saveProductionWorkflow(spaceKey, workflow, null);
			workflow.setType(WorkflowType.SPACE);
			workflow.setKey(workflowId);
			return workflow;
		}
		return null;
	}

	/**
	 * Add a new global workflow to system level
	 *
	 * @return the added workflow, or null if the markup is empty
	 */
	@Override
	public Workflow addGlobalWorkflow(String workflowMarkup) throws WorkflowException {
		// Same checks as the space add, but the uniqueness lookup and the save use the global
		// level.
		if (!TextUtils.stringSet(workflowMarkup)) {
			return null;
		}
		com.brineren.confluence.workflow.Workflow workflow = workflowParser.parseWorkflow(workflowMarkup);
		workflow.validateWorkflow();
		if (TextUtils.stringSet(workflow.getErrorMessage())) {
			throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage());
		}
		if (!TextUtils.stringSet(workflow.getName())) {
			throw new WorkflowUserException("brineren.awp.designer.error.workflow.name.empty");
		}
		String workflowId = DefaultWorkflowSpaceAdminService.createHandle(WorkflowType.GLOBALE_TEMPLATE, workflow);
		Workflow existingWorkflow = workflowContainerManager.getWorkflowTemplate(null, workflow.getName());
		if (existingWorkflow != null) {
			throw new WorkflowException(ConfluenceActionSupport.getTextStatic("cw.spaceadmin.addWorkflowAlreadyExist"));
		}
		// Passing the new name as the previous name makes saveWorkflow skip its rename-conflict
		// check, since the duplicate check above already covered it.
		saveWorkflow(null, workflow.getName(), WorkflowType.GLOBALE_TEMPLATE, workflow,false);
		workflow.setType(WorkflowType.GLOBALE_TEMPLATE);
		workflow.setKey(workflowId);
		return workflow;
	}

	/**
	 * Will update the requested workflow. The properties that will be updated depends on what
	 * parameters are supplied, if the markup parameter is set and differs from the current markup
	 * only markup will be updated, and the rest of the parameters are ignored.
	 */
	@Override
	public Workflow updateWorkflow(
			String spaceKey,
			String workflowHandle,
			String name,
			String description,
			String label,
			String markup,
			boolean performWorkflowBackup,
			boolean addhandle)
			throws com.brineren.workflow.WorkflowException {

		// The current stored workflow supplies the original name and type. Both are kept because
		// the save needs the old name to replace the stored entry.
		com.brineren.confluence.workflow.Workflow workflow = getWorkflowTemplate(spaceKey, workflowHandle);
		if (workflow == null) {
			throw new WorkflowException("Could not find workflow, spacekey: " + spaceKey + " with handle: " + workflowHandle);
		}
		String workflowName = workflow.getName();
		WorkflowType type = workflow.getType();
		if (type != null && workflowName != null) {
			// Markup takes priority: new markup that differs from the stored text replaces the
			// whole workflow, and the name, description and label arguments are ignored. Markup
			// errors are caught later by saveWorkflow.
			if (TextUtils.stringSet(markup) && !workflow.getWorkflowMarkup().equals(markup)) {
				workflow = workflowParser.parseWorkflow(markup);
				workflow.validateWorkflow();
				if (!TextUtils.stringSet(workflow.getName())) //keep the previous name when the markup has none
				{
					workflow.setName(workflowName);
				}
				saveWorkflow(spaceKey, workflowName, type, workflow, performWorkflowBackup);
			} else {
				// Metadata path: a null argument leaves that property unchanged. A blank name is
				// rejected rather than stored.
				if (name != null) {
					if (name.trim().length() == 0) {
						throw new WorkflowUserException("brineren.awp.designer.error.workflow.name.empty");
					}
					workflow.setName(name);
				}
				if (description != null) {
					workflow.setDescription(description);
				}
				// A non-empty label is parsed into a single label; an empty string clears all
				// labels.
				if (label != null) {
					workflow.setLabels(TextUtils.stringSet(label) ? Arrays.asList(LabelParser.parse(label).toLabel()) : Collections.emptyList());
				}

				// Saved under the original name, so a rename replaces the old entry instead of
				// adding a second one.
				saveWorkflow(spaceKey, workflowName, type, workflow, performWorkflowBackup);
			}
		}
		workflow.setType(type);// Set type before adding handle
		// A renamed global template is relinked in every space that linked the old name. Without
		// this step those spaces would keep links to a name that no longer exists.
		if (type.equals(WorkflowType.GLOBALE_TEMPLATE) && !workflow.getName().equals(workflowName)) {
			// check if this template is linked to some spaces, then update with new name
			List<String> linkedSpaceKeys = linkedTemplateManager.getLinkedSpaces(workflowName);
			for (String linkedSpaceKey : linkedSpaceKeys) {
				linkedTemplateManager.removeTemplateLink(linkedSpaceKey, workflowName);
				linkedTemplateManager.addTemplateLink(linkedSpaceKey, workflow.getName());
			}
		}
		// The key reflects the name after the update. For example, renaming a global template from
		// "ab" to "b" changes its handle from "globaltemplate-3105" to "globaltemplate-98".
		if (addhandle) {
			workflow.setKey(DefaultWorkflowSpaceAdminService.createHandle(type, workflow));
		}
		return workflow;
	}

	/**
	 * Will update the requested workflow without backup and without setting the handle as key.
	 */
	@Override
	public Workflow updateWorkflow(
			String spaceKey,
			String workflowHandle,
			String name,
			String description,
			String label,
			String markup)
			throws com.brineren.workflow.WorkflowException {
		// Delegates with backup and handle-as-key both turned off.
		return updateWorkflow(spaceKey, workflowHandle, name, description, label, markup, false, false);
	}

	@Override
	public Workflow restoreWorkflowBackup(@Nullable String spaceKey, String workflowHandle) throws WorkflowException {
		// The handle is resolved against the current names in the space, so it must refer to a
		// workflow that still exists under that name.
		return workflowContainerManager.restoreWorkflowBackup(spaceKey, getNameFromHandle(spaceKey, workflowHandle));
	}

	/**
	 * Loads the workflow a handle points to and stamps its type on it. Returns null when the name
	 * cannot be resolved, and also for linked-template handles, which fall to the default branch.
	 */
	private com.brineren.confluence.workflow.Workflow getWorkflowTemplate(String spaceKey, String workflowHandle) throws WorkflowException {
		WorkflowType type = getWorkflowTypeFromHandle(workflowHandle);
		String workflowName = getNameFromHandle(spaceKey, workflowHandle);
		com.brineren.confluence.workflow.Workflow workflow = null;
		if (workflowName != null) {
			switch (type) {
				case GLOBALE_TEMPLATE:
					workflow = workflowContainerManager.getWorkflowTemplate(null, workflowName);
					workflow.setType(WorkflowType.GLOBALE_TEMPLATE);
					break;
				case SPACE:
					workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
					workflow.setType(WorkflowType.SPACE);
					break;
				case SPACE_TEMPLATE:
					workflow = workflowContainerManager.getWorkflowTemplate(spaceKey, workflowName);
					workflow.setType(WorkflowType.SPACE_TEMPLATE);
					break;
				default:
					break;
			}
		}
		return workflow;
	}

	/**
	 * Convenience overload that saves without a backup.
	 */
	private void saveWorkflow(String spaceKey, String workflowName, WorkflowType type, com.brineren.confluence.workflow.Workflow workflow) throws WorkflowException {
		saveWorkflow(spaceKey, workflowName, type, workflow, false);

	}

	/**
	 * workflowName is the name currently stored; the workflow may carry a new one. When the two
	 * differ, a rename onto the name of another workflow of the same type is refused. The conflict
	 * check works by building the new name's handle and trying to load it. A stored error message
	 * also stops the save, after the rename check. An optional backup records both names before
	 * the workflow is stored under the old name.
	 */
	private void saveWorkflow(String spaceKey, String workflowName, WorkflowType type, com.brineren.confluence.workflow.Workflow workflow, boolean performWorkflowBackup) throws WorkflowException {
		// getWorkflow returns null when no workflow of this type has the new name, so only a real
		// clash throws.
		if (!workflow.getName().equals(workflowName) && getWorkflow(spaceKey, DefaultWorkflowSpaceAdminService.createHandle(type, workflow)) != null) {
			throw new WorkflowException(ConfluenceActionSupport.getTextStatic("cw.spaceadmin.saveNameConflict"));
		}

		if (TextUtils.stringSet(workflow.getErrorMessage())) {
			throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage());
		}

		switch (type) {
			case GLOBALE_TEMPLATE:
				if (performWorkflowBackup) {
					workflowContainerManager.createWorkflowTemplateBackup(spaceKey, workflowName, workflow.getName());
				}
				workflowContainerManager.saveWorkflowTemplate(null, workflow, false, workflowName);
				break;
			case SPACE:
				if (performWorkflowBackup) {
					workflowContainerManager.createProductionWorkflowBackup(spaceKey, workflowName, workflow.getName());
				}
				workflowContainerManager.saveProductionWorkflow(spaceKey, workflow, workflowName);
				break;
			case SPACE_TEMPLATE:
				if (performWorkflowBackup) {
					workflowContainerManager.createWorkflowTemplateBackup(spaceKey, workflowName, workflow.getName());
				}
				workflowContainerManager.saveWorkflowTemplate(spaceKey, workflow, false, workflowName);
				break;
			default:
				break;
		}
	}


	@Override
	public void copyWorkflowToSpace(String spaceKey, String workflowId, boolean active) throws WorkflowException {
		String workflowName = getNameFromHandle(spaceKey, workflowId);
		WorkflowType type = getWorkflowTypeFromHandle(workflowId);
		if (type != null && TextUtils.stringSet(workflowName)) {
			switch (type) {
				case LINKED_SPACE:
				case GLOBALE_TEMPLATE:
					com.brineren.confluence.workflow.Workflow workflow = workflowContainerManager.getWorkflowTemplate(null, workflowName);
					// In the lite app the copy gets non-editable parameters; the stored global
					// template is left as it is.
					if (workflowsFeatureManager.isWorkflowsLiteApp()) {
						workflow = getRecreatedWorkflowTemplateWithNonEditableParameters(workflow);
					}
					workflowContainerManager.promoteProductionWorkflow(spaceKey, workflow);
					if (!active) {
						// The promoted copy is reloaded by name from the space so that
						// deactivation acts on the stored production workflow.
						workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
						workflowContainerManager.setActiveProductionWorkflow(spaceKey, workflow, active);
					}
					break;
				case SPACE:
					workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
					workflowContainerManager.copyProductionWorkflow(spaceKey, workflow);
					if (!active) {
						workflowContainerManager.setActiveProductionWorkflow(spaceKey, workflow, active);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Recreates the workflow template with all its parameters marked as non editable
	 */
	private com.brineren.confluence.workflow.Workflow getRecreatedWorkflowTemplateWithNonEditableParameters(com.brineren.confluence.workflow.Workflow workflow) throws WorkflowException {
		// Builds new workflow and parameter objects rather than changing the given workflow. Each
		// parameter element in the ordered list is copied with the same name, description, type,
		// value and options, with false as the last argument; all other elements are passed
		// through unchanged. The list order is kept.
		return new com.brineren.confluence.workflow.Workflow(workflow.getParameters(),
								workflow.getOrderedElementList()
										.stream()
										.map(workflowElement -> {
									if (workflowElement instanceof WorkflowParameter) {
										WorkflowParameter workflowParameter = (WorkflowParameter) workflowElement;
										return new WorkflowParameter(workflowParameter.getName(), workflowParameter.getDescription(),
												workflowParameter.getType(), workflowParameter.getValue(), workflowParameter.getOptionsList(),
												false);
									} else return workflowElement;
								}).collect(Collectors.toList()),
								workflow.getProperties());
	}

	@Override
	public Workflow deleteWorkflow(String spaceKey, String workflowId) {
		String workflowName = getNameFromHandle(spaceKey, workflowId);
		WorkflowType type = getWorkflowTypeFromHandle(workflowId);
		com.brineren.confluence.workflow.Workflow workflow = null;
		if (type != null && workflowName != null) {
			try {
				workflow = getWorkflowTemplate(spaceKey, workflowId);
				switch (type) {
					case SPACE:
						workflowContainerManager.removeProductionWorkflow(spaceKey, workflowName);
						break;

					case SPACE_TEMPLATE:
						workflowTemplateManager.removeWorkflowTemplate(spaceManager.getSpace(spaceKey), workflowName);
						break;
					default:
						break;
				}
				if (workflow != null) {
					workflow.setType(type);//set type after remove.
				}
			} catch (WorkflowException e) {
				log.error("Error trying to delete workflow, spaceKey: " + spaceKey + " handle: " + workflowId + "  name: " + workflowName, e);
			}
		}
		return workflow;
	}

	/**
	 * Get the workflow name from a unique workflow id
	 */
	@Override
	public String getNameFromHandle(String spaceKey, String workflowId) {
		if (workflowId.startsWith(SPACE_WORKFLOW_ID)) {
			return getNameFromHandle(spaceKey, SPACE_WORKFLOW_ID, workflowId);
		}
		if (workflowId.startsWith(GLOBAL_TEMPLATE_ID)) {
			return getNameFromHandle(spaceKey, GLOBAL_TEMPLATE_ID, workflowId);
		}
		if (workflowId.startsWith(LINKED_GLOBAL_TEMPLATE_ID)) {
			return getNameFromHandle(spaceKey, LINKED_GLOBAL_TEMPLATE_ID, workflowId);
		}
		if (workflowId.startsWith(SPACE_WORKFLOW_TEMPLATE_ID)) {
			return getNameFromHandle(spaceKey, SPACE_WORKFLOW_TEMPLATE_ID, workflowId);
		}
		return null;
	}

	/**
	 * Get the workflow name from a unique workflow id
	 * <p/>
	 * The id is the type prefix followed by the hash code of the workflow name; the name is found
	 * by comparing that hash code with the names of the workflows of the matching type.
	 */
	protected String getNameFromHandle(String spaceKey, String prefix, String workflowId) {

		// The handle must be longer than its prefix, so a bare prefix such as "spaceworkflow-"
		// resolves to null. For a workflow named "ab" the hash part is "3105", which is compared
		// as a string with each candidate name's hashCode; "ab".hashCode() is 97 * 31 + 98 = 3105.
		// A negative hash keeps its sign, e.g. "spaceworkflow--5" has hash part "-5". The first
		// candidate in list order with a matching hash wins.
		if (workflowId.length() > prefix.length()) {
			String workflowNameHashCode = workflowId.substring(prefix.length());
			if (prefix.equals(LINKED_GLOBAL_TEMPLATE_ID)) {
				List<Workflow> linkedTemplates = linkedTemplateManager.getLinkedTemplates(spaceKey);
				for (Workflow linkedTemplate : linkedTemplates) {
					if (workflowNameHashCode.equals(linkedTemplate.getName().hashCode() + "")) {
						return linkedTemplate.getName();
					}
				}
			} else if (prefix.equals(SPACE_WORKFLOW_ID)) {
				// The raw cast lets the production workflow list be scanned as the base workflow
				// type.
				List<Workflow> spaceWorkflows = (List) workflowContainerManager.getAllProductionWorkflows(spaceKey);
				for (Workflow workflow : spaceWorkflows) {
					if (workflowNameHashCode.equals(workflow.getName().hashCode() + "")) {
						return workflow.getName();
					}
				}
			} else if (prefix.equals(GLOBAL_TEMPLATE_ID)) {
				// Global templates are the container templates at the null (global) level.
				List<com.brineren.confluence.workflow.Workflow> globalTemplates = workflowContainerManager.getWorkflowTemplates(null);
				for (Workflow workflow : globalTemplates) {
					if (workflowNameHashCode.equals(workflow.getName().hashCode() + "")) {
						return workflow.getName();
					}
				}
			} else if (prefix.equals(SPACE_WORKFLOW_TEMPLATE_ID)) {
				// Space templates come from the template manager for the resolved space, not from
				// the container manager.
				List<Workflow> globalTemplates = workflowTemplateManager.getWorkflowTemplates(spaceManager.getSpace(spaceKey));
				for (Workflow workflow : globalTemplates) {
					if (workflowNameHashCode.equals(workflow.getName().hashCode() + "")) {
						return workflow.getName();
					}
				}
			}
		}
		return null;
	}


	/**
	 * Get the unique workflow id for a workflow
	 */
	public static String createHandle(WorkflowType type, Workflow workflow) {
		// Unknown or null types get an empty prefix, so the handle is then just the hash, e.g.
		// "3105" for "ab". Such a handle matches no prefix and resolves to no type.
		return getHandlePrefixFromType(type) + workflow.getName().hashCode();
	}

	/**
	 * Get the WorkflowType from the unique workflow id
	 */
	protected static WorkflowType getWorkflowTypeFromHandle(String workflowId) {
		// Inverse of getHandlePrefixFromType; a handle with none of the four prefixes has no type
		// and yields null.
		if (workflowId.startsWith(SPACE_WORKFLOW_ID)) {
			return WorkflowType.SPACE;
		}
		if (workflowId.startsWith(GLOBAL_TEMPLATE_ID)) {
			return WorkflowType.GLOBALE_TEMPLATE;
		}
		if (workflowId.startsWith(LINKED_GLOBAL_TEMPLATE_ID)) {
			return WorkflowType.LINKED_SPACE;
		}
		if (workflowId.startsWith(SPACE_WORKFLOW_TEMPLATE_ID)) {
			return WorkflowType.SPACE_TEMPLATE;
		}
		return null;
	}

	/**
	 * Get the correct unique workflow id prefix for a workflow type
	 */
	protected static String getHandlePrefixFromType(WorkflowType type) {
		// A null type matches none of the four equals calls and yields the empty prefix.
		if (WorkflowType.SPACE.equals(type)) {
			return SPACE_WORKFLOW_ID;
		}
		if (WorkflowType.GLOBALE_TEMPLATE.equals(type)) {
			return GLOBAL_TEMPLATE_ID;
		}
		if (WorkflowType.LINKED_SPACE.equals(type)) {
			return LINKED_GLOBAL_TEMPLATE_ID;
		}
		if (WorkflowType.SPACE_TEMPLATE.equals(type)) {
			return SPACE_WORKFLOW_TEMPLATE_ID;
		}
		return "";
	}

}
