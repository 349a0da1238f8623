/*
 * Runs REST actions as command objects that check licensing and user permissions before doing any
 * work. A resource creates a RestCommand, usually as an anonymous class inside one of its methods,
 * and calls execute(). execute() runs validate() and then doExecute(), and turns each failure into
 * an HTTP response. validate() reads licence annotations from the enclosing class or method, then
 * checks each permission named by PermissionRequired against getValidationTarget(). Every command
 * shares the five managers held by the outer instance.
 */
package com.brineren.confluence.documentActivity.upgrade.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

public class AbstractSpaceUpgradeResource {

    /**
     * Prefix of licence-failure messages; execute() searches for this text to choose 404 over 403,
     * so changing the wording here or in the throw below changes the status returned.
     */
    final protected static String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    final protected PermissionManager permissionManager;
    final protected SpaceManager spaceManager;
    final protected PageManager pageManager;
    final protected WorkflowsFeatureManager workflowsFeatureManager;
    final protected ComalaI18nBean comalaI18nBean;

    /**
     * Fetches every collaborator from the plugin container, for instances that the framework
     * creates without arguments.
     */
    public AbstractSpaceUpgradeResource() {
        permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
        workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
        pageManager = PluginContainerManager.getComponent(PageManager.class);
        comalaI18nBean = PluginContainerManager.getComponent(ComalaI18nBean.class);

    }

    /**
     * Lets callers pass the collaborators in directly instead of looking them up in the container.
     */
    public AbstractSpaceUpgradeResource(PermissionManager permissionManager, SpaceManager spaceManager, WorkflowsFeatureManager workflowsFeatureManager, PageManager pageManager, ComalaI18nBean comalaI18nBean) {
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.pageManager = pageManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * Inner (non-static) class, so each command can use the outer resource's managers.
     */
    public abstract class RestCommand {
        /**
         * The annotation counts if it is on the resource class that declares the command or on the
         * method that declares it. getEnclosingMethod() is only non-null for commands declared
         * inside a method, so commands must be declared that way.
         */
        protected boolean hasAnnotation(Class clazz) {
            return null != getClass().getEnclosingClass().getAnnotation(clazz) || null != getClass().getEnclosingMethod().getAnnotation(clazz);
        }

        /**
         * The method's annotation wins; otherwise the declaring class's own annotation is used.
         * getDeclaredAnnotation ignores inherited annotations.
         */
        protected PermissionRequired getAnnotationIfExists(Method method) {
            PermissionRequired annotation = method.getAnnotation(PermissionRequired.class);
            if (annotation != null) {
                return annotation;
            } else {
                return method.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
            }
        }

        /**
         * Returns this so execute() can chain straight into doExecute().
         */
        protected RestCommand validate() throws ApplicationPermissionException {
            boolean allowed = true;
            boolean skip = false;

            if (hasAnnotation(WorkflowsAppRequired.class)) {
                // A full workflows licence sets skip, so the lite check below is not run. For
                // example, with both annotations, no full licence and a lite licence: skip and
                // allowed start false, then the lite check sets allowed to true.
                skip = allowed = workflowsFeatureManager.isWorkflowsApp();
            }
            // With only the lite annotation, allowed comes from the lite licence. With both
            // annotations, either licence grants access.
            if (!skip && hasAnnotation(WorkflowsLiteAppRequired.class)) {
                allowed = workflowsFeatureManager.isWorkflowsLiteApp();
            }
            // Licence failures always carry APPLICATION_PERMISSION_ERROR, which makes execute()
            // answer 404.
            if (!allowed) {
                throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR + (getClass().getEnclosingClass().getName() + ":" + getClass().getEnclosingMethod().getName()));
            }

            else {
                PermissionRequired annotation = getAnnotationIfExists(getClass().getEnclosingMethod());
                // May be null for an anonymous request; the error message then says "anonymous".
                ConfluenceUser user = AuthenticatedUserThreadLocal.get();

                // Subclasses change what the permissions are checked against; the default is the
                // whole application.
                Object target = getValidationTarget();
                if (annotation != null) {
                    // Every listed permission must hold, and the first one that fails stops the
                    // loop. An annotation with no values passes.
                    for (String permission : annotation.value()) {
                        if (!permissionManager.hasPermission(user, Permission.forName(permission), target)) {
                            throw new ApplicationPermissionException((user != null ? user.getName() : "anonymous") + " has no " + permission + " permission over " + target);
                        }
                    }
                }
            }
            return this;
        }

        public Object getValidationTarget() {
            return PermissionManager.TARGET_APPLICATION;
        }

        /**
         * Final, so every command keeps the validate-then-run order.
         */
        public final Response execute() {
            try {
                return validate().doExecute();
            } catch (ApplicationPermissionException e) {
                // User-permission messages lack the licence prefix and get 403. Both kinds are
                // HTML-escaped before being echoed back.
                if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR))
                    return Response.status(Response.Status.NOT_FOUND).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                else
                    return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
            } catch (Exception e) {
                // Any other failure, including a null enclosing method in validate(), ends up here
                // as a JSON 500.
                e.printStackTrace();
                JSONObject error = new JSONObject();
                error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                // Falls back to fixed text when the exception has no message.
                error.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
            }
        }

        /**
         * Does the actual work; it runs only after validation has passed.
         */
        public abstract Response doExecute();

    }   // abstract internal class for commands executions.


    // abstract internal class for commands executions over instances of Spaces
    public abstract class RestSpaceCommand extends RestCommand {
        /**
         * Key of the space that permissions are checked against.
         */
        private String spaceKey;

        public RestSpaceCommand(String spaceKey) {
            this.spaceKey = spaceKey;
        }

        @Override
        public Object getValidationTarget() {
            // Looks the space up on each validation. An unknown key gives whatever getSpace
            // returns for it as the target.
            return spaceManager.getSpace(spaceKey);
        }
    }

}
