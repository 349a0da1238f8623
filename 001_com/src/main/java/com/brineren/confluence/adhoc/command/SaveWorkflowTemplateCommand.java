/*
 * Saves the current workflow as a template that is no longer ad hoc, under the supplied template
 * name and description. The template is global when no space key is set and belongs to the given
 * space otherwise. validateWorkflow requires application administer permission for a global
 * template and space administer permission for a space template, and it rejects a space key with
 * no matching space.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

/**
 * Command for saving ad-hoc workflow as a template
 *
 */
@ReadOnlyAccessBlocked
public class SaveWorkflowTemplateCommand extends AbstractAdhocWorkflowCommand {

	/**
	 * Null selects a global template; getSpaceKey below returns this field instead of the
	 * inherited space key.
	 */
	private String spaceKey;
    private String templateName;
    private String templateDescription;
    
    private SpaceManager spaceManager;
    
	public void doWithWorkflow(Workflow workflow) throws WorkflowException {
		workflow.setName(this.templateName);
		workflow.setDescription(this.templateDescription);
		// Cleared so the saved template is not marked ad hoc.
		workflow.setAdhoc(false);
		// No old workflow name is passed, unlike the other save commands.
		this.workflowContainerManager.saveWorkflowTemplate(this.spaceKey, workflow, false, null);
	}

	public void validateWorkflow(ServiceCommandValidator validator,	Workflow workflow) {
		if(this.spaceKey == null) {
			if (!permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION)) {
                validator.addValidationError("Only Confluence administrators can save global workflow templates", new Object[0]);
            }
		} else {
			// An unknown space key fails the same check as missing permission and gets the same
			// message.
			Space space = this.spaceManager.getSpace(spaceKey);
			if(space == null || !permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space)) {
				validator.addValidationError("You need space administration permission to save as template", new Object[0]);
			}
		}
	}

	public boolean requiresExistingState() {
		return false;
	}

	public boolean requiresExistingTask() {
		return false;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	
	public void setSpaceManager(SpaceManager spaceManager) {
		// The manager is passed to the superclass as well, so both use the same SpaceManager.
		super.setSpaceManager(spaceManager);
		this.spaceManager = spaceManager;
	}
	
	public void setTemplateDescription(String templateDescription) {
		this.templateDescription = templateDescription;
	}

}
