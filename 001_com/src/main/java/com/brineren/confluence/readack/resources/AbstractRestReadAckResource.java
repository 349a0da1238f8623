/*
 * Provides the base for read-acknowledgement REST resources, whose per-request commands check the
 * current user's rights on one page before running. `validate` resolves the target page and
 * records whether the user may view workflows in the page's space. It then rejects the request
 * according to permission annotations found through `hasAnnotation`. Subclass commands implement
 * `doExecute` and read `page` and `canViewWorkflows`. Only `validate` fills these two fields, so
 * `doExecute` depends on it having run first.
 */
package com.brineren.confluence.readack.resources;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.resources.AbstractRestResource;

import javax.ws.rs.core.Response;

public abstract class AbstractRestReadAckResource extends AbstractRestResource {

	/**
	 * Passed to every command so it can decide workflow visibility for the page's space.
	 */
	protected final WorkflowPermissionManager workflowPermissionManager;

	public AbstractRestReadAckResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
									   WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager,
									   WorkflowPermissionManager workflowPermissionManager, ComalaI18nBean comalaI18nBean) {
		super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);
		this.workflowPermissionManager = workflowPermissionManager;
	}

	public abstract class RestReadAckCommand extends RestPageCommand {

		/** Set when performing authentication checks. */
		protected boolean canViewWorkflows;
		/**
		 * Null until `validate` runs, then holds the validation target cast to a page.
		 */
		protected AbstractPage page;

		public RestReadAckCommand(long contentId) {
			super(contentId);
		}

		@Override
		public abstract Response doExecute() throws ReadAckException;

		@Override
		protected RestCommand validate() throws ApplicationPermissionException {
			super.validate();
			ConfluenceUser user = AuthenticatedUserThreadLocal.get();
			// The cast requires the validation target to be an `AbstractPage`; any other type
			// raises `ClassCastException` here.
			page = (AbstractPage) getValidationTarget();
			// Computed before any rejection and whatever the annotations are, so `doExecute`
			// always gets the flag and can pass it on to limit workflow details.
			canViewWorkflows = workflowPermissionManager.canViewWorkflows(page.getSpace(), user);
			// user must have view permission in order to see any part of workflows
			if(!permissionManager.hasPermission(user, Permission.VIEW, page) &&
					(hasAnnotation(ViewPagePermissionRequired.class) ||
							hasAnnotation(EditPagePermissionRequired.class) ||
							hasAnnotation(ViewWorkflowPermissionRequired.class))) {
				throw new ApplicationPermissionException("The user has no view permission on the page");
			}

			// This check is independent of the view check. Because the first check already covers
			// this annotation, an edit-annotated command needs both view and edit permission.
			if(hasAnnotation(EditPagePermissionRequired.class)
					&& !permissionManager.hasPermission(user, Permission.EDIT, page)) {
				throw new ApplicationPermissionException("Forbidden: The user has no edit permission on the page");
			}

			// If the ViewWorkflow permission is set, we also need to check that the user is allowed to view
			// workflows in order to decide if he should be allowed to view info from workflows parts
			// such as in/not-in-workflow state of a page not workflow/step/task/assignee info.
			if(hasAnnotation(ViewWorkflowPermissionRequired.class) && !canViewWorkflows) {
				throw new ApplicationPermissionException("Forbidden: The user has no permission to view workflows on the page");
			}
			// Returns the command itself, so the caller continues with the same validated
			// instance.
			return this;
		}
	}

}
