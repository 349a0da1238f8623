/*
 * Provides a base for REST resources whose operations act on a single page: a subclass creates an
 * anonymous WorkflowCommand inside an annotated resource method and calls execute with a page id.
 * execute loads the page, and validatePermission reads the annotations on that enclosing method
 * (and, for app-edition checks, on its class) to decide whether the installed app edition and the
 * current user's page permissions allow the call; doInCommand then does the work. Permission
 * failures, workflow errors and unexpected exceptions are each turned into an HTTP response, and
 * workflow errors go through the subclass's getStatus. The managers it needs are either looked up
 * from the plugin container or handed in by a subclass constructor.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowCustomMessageException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.WorkflowException;

import java.lang.reflect.Method;

import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestResources {

	private static final Logger log = LoggerFactory.getLogger(AbstractRestResources.class);

	/**
	 * Set once by either constructor and read by validatePermission, canEdit and the subclasses'
	 * endpoints.
	 */
	protected final PageManager pageManager;
	protected final PermissionManager permissionManager;
	protected final WorkflowPermissionManager workflowPermissionManager;
	protected final SpaceManager spaceManager;
	protected final SpacePermissionManager spacePermissionManager;
	protected final AccessModeService accessModeService;
	protected final WorkflowsFeatureManager workflowsFeatureManager;
	protected final WorkflowConfigurationManager workflowConfigurationManager;
	protected final ComalaI18nBean comalaI18nBean;
	
	/**
	 * Prefix for the app-edition failure; it lacks the word Forbidden, so execute answers it with
	 * 404 rather than 403.
	 */
	private static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

	/**
	 * Looks every collaborator up from the plugin container, for instances created without
	 * injection.
	 */
	public AbstractRestResources() {
		this.pageManager = PluginContainerManager.getComponent(PageManager.class);
		this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
		this.workflowPermissionManager = PluginContainerManager.getComponent(WorkflowPermissionManager.class);
		this.spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
		this.spacePermissionManager = PluginContainerManager.getComponent(SpacePermissionManager.class);
		this.accessModeService = PluginContainerManager.getComponent(AccessModeService.class);
		this.workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);

		this.workflowConfigurationManager = PluginContainerManager.getComponent(WorkflowConfigurationManager.class);
		this.comalaI18nBean = PluginContainerManager.getComponent(ComalaI18nBean.class);
	}
	
	
	
	/**
	 * Takes every collaborator from the caller, as subclasses with injected constructors do.
	 */
	public AbstractRestResources(PageManager pageManager,
			PermissionManager permissionManager,
			WorkflowPermissionManager workflowPermissionManager,
			SpaceManager spaceManager,
			SpacePermissionManager spacePermissionManager,
			AccessModeService accessModeService,
			WorkflowsFeatureManager workflowsFeatureManager,
			WorkflowConfigurationManager workflowConfigurationManager,
			ComalaI18nBean comalaI18nBean) {


		this.pageManager = pageManager;
		this.permissionManager = permissionManager;
		this.workflowPermissionManager = workflowPermissionManager;
		this.spaceManager = spaceManager;
		this.spacePermissionManager = spacePermissionManager;
		this.accessModeService = accessModeService;
		this.workflowsFeatureManager = workflowsFeatureManager;

		this.workflowConfigurationManager = workflowConfigurationManager;
		this.comalaI18nBean = comalaI18nBean;
	}
	

	/**
	 * Requires command to be an anonymous or local class, because its enclosing method is where
	 * the permission annotations are read; a named class has no enclosing method and causes a
	 * RuntimeException, which execute reports as 500.
	 */
	private void validatePermission(WorkflowCommand command, AbstractPage page) throws ApplicationPermissionException {
		Method method = command.getClass().getEnclosingMethod();
		if (method == null) {
			throw new RuntimeException("command must be anynomous class");
		}
		// found starts true, so methods without app annotations pass; isFound records that the
		// full app satisfied WorkflowsAppRequired, which skips the lite check. Example: with both
		// annotations on a lite install, isFound is false and found becomes isWorkflowsLiteApp(),
		// which is true; with only WorkflowsAppRequired on a lite install, found stays false and
		// the call throws.
		boolean found = true;
		boolean isFound = false;
		if ((null != method.getAnnotation(WorkflowsAppRequired.class)
				|| null != command.getClass().getEnclosingClass().getAnnotation(WorkflowsAppRequired.class))) {
			isFound = found = workflowsFeatureManager.isWorkflowsApp();
		}

		if (!isFound) {
			if ((null != method.getAnnotation(WorkflowsLiteAppRequired.class)
					|| null != command.getClass().getEnclosingClass().getAnnotation(WorkflowsLiteAppRequired.class))) {
				found = workflowsFeatureManager.isWorkflowsLiteApp();
			}
		}

		if (!found) {
			throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR
					+ command.getClass().getName() + ":" + command.getClass().getEnclosingMethod().getName());
		}

		// The checks below read annotations from the method only, not from its class, and use the
		// user bound to the request thread.
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// Missing view permission fails only for methods that carry one of these three
		// annotations; its message has no Forbidden word, so the client gets 404.
		if (!permissionManager.hasPermission(user, Permission.VIEW, page)) {
			if (null != method.getAnnotation(ViewPagePermissionRequired.class)
					|| null != method.getAnnotation(EditPagePermissionRequired.class)
					|| null != method.getAnnotation(ViewWorkflowPermissionRequired.class))
				throw new ApplicationPermissionException("The user has no view permission on the page");
		}
		if (null != method.getAnnotation(EditPagePermissionRequired.class)) {
			if (!canEdit(user, page))
				throw new ApplicationPermissionException("Forbidden: The user has no edit permission on the page");
		}
		//Check if the workflows settings are configured to hide workflows.
		//If the workflow visibility settings are set to Any then canEdit is true or else if it is set to Editors
		//then user should have an edit permission
		if (null != method.getAnnotation(WorkflowVisibilityPermissionsRequired.class)) {
			// Editors pass whatever the setting; non-editors pass only when the space's visibility
			// is ANY.
			if (!hasEditPermissionOverrideSettingEnabled(page.getSpaceKey()) && !canEdit(user, page)) {
				throw new ApplicationPermissionException("Forbidden: The user has no edit permission on the page and the Workflows visibility configuration setting does not allow to override that restriction.");		
			}
		}
		if (null != method.getAnnotation(ViewWorkflowPermissionRequired.class)) {
			if (!workflowPermissionManager.canViewDrafts(page, user)) {
				throw new ApplicationPermissionException(
						"Forbidden: The user has no permission to view workflows on the page");
			}
		}
	}
	

	/**
	 * True only when the space's history visibility equals ANY; any other value, including null,
	 * gives false.
	 */
	private boolean hasEditPermissionOverrideSettingEnabled(String spaceKey) {
		return WorkflowVisibilityInternal.ANY.equals(workflowConfigurationManager.getHistoryVisibility(spaceKey));
	}



	

	/**
	 * Runs the EDIT check inside the read-only access exemption, so the result reflects the user's
	 * granted permission even while the instance is in read-only mode.
	 */
	protected boolean canEdit(ConfluenceUser user, AbstractPage page) {
		return accessModeService.withReadOnlyAccessExemption(() -> permissionManager.hasPermission(user, Permission.EDIT, page));
	}
	
    /**
     * Checks the EDITSPACE space permission for the current thread's user, also under the
     * read-only exemption.
     */
    protected boolean canEditAndCreate(final Space space)
    {
        return accessModeService.withReadOnlyAccessExemption(() -> spacePermissionManager.hasPermission("EDITSPACE",
                space, AuthenticatedUserThreadLocal.get()));
    }

	/**
	 * Builds the response for a WorkflowException once execute has turned it into a Message for
	 * the page.
	 */
	protected abstract Response getStatus(AbstractPage page, Message message);

	/**
	 * Subclasses create these as anonymous classes inside an annotated resource method, since
	 * validatePermission reads that method's annotations.
	 */
	public abstract  class WorkflowCommand {

		protected abstract Response doInCommand(AbstractPage page) throws WorkflowException;

		/**
		 * Returns 204 with no body when the id resolves to nothing or to content that is not an
		 * AbstractPage.
		 */
		public Response execute(long pageId) {
			ContentEntityObject object = pageManager.getById(pageId);
			AbstractPage page = null;
			if (object instanceof AbstractPage)
				page = (AbstractPage) object;
			if (page == null) {
				if (log.isDebugEnabled()) {
					log.debug("Cant find page " + pageId);
				}
				return Response.noContent().build();
			}
			try {
				// Validation runs before doInCommand, so a call that fails any check does no
				// command work.
				validatePermission(this, page);
				return doInCommand(page);
			} catch (ApplicationPermissionException e) {
				// The status is chosen by the message text: a message containing Forbidden gives
				// 403 and any other gives 404; the message is HTML-escaped before it goes into the
				// body.
				if (e.getMessage().contains("Forbidden")) {
				return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
				}
				else
					return Response.status(Response.Status.NOT_FOUND).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
			
			} catch (WorkflowException e) {
				Message message = null;
				// A custom message passes through unchanged and a user error shows its own text;
				// any other workflow error is wrapped in the localized generic error text and
				// logged with its stack trace.
				if (e instanceof WorkflowCustomMessageException) {
					message = ((WorkflowCustomMessageException) e).getCustomMessage();
				} else if (e instanceof WorkflowUserException) {
					message = new Message(Message.MessageType.ERROR.toString(), "Error", e.getMessage(), true);
				} else {
					message = new Message(Message.MessageType.ERROR.toString(), "Error", comalaI18nBean.getText("approvalsworkflow.workflow.error",new String[] { e.getMessage() }), true);
					log.error("", e);
				}
				return getStatus(page, message);

			} catch (Exception e) {
				// Anything else, including the RuntimeException from validatePermission, is logged
				// and answered with 500 and no body.
				log.error("", e);
				return Response.serverError().build();
			}
		}
	}

}
