/*
 * Base for support-console REST resources that runs each endpoint body through a
 * permission-checking command. An endpoint builds an anonymous RestCommand inside its own method
 * and calls execute, which runs validate and then doExecute. validate reads the app annotations
 * from the enclosing class or method, then the PermissionRequired values, and checks each one
 * against the current user and a target: the named space, or else the application. App failures
 * become 404 responses, user-permission failures 403, and any other exception a JSON 500. The
 * three managers come either from the plugin container or from the injecting constructor.
 */
package com.brineren.confluence.workflow.supportconsole.resources;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestSupportConsoleResource {
    private static final Logger log = LoggerFactory.getLogger(AbstractRestSupportConsoleResource.class);

    /**
     * Marker prefix: execute maps any ApplicationPermissionException whose message contains this
     * text to 404 instead of 403, so user-permission messages must not contain it.
     */
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    protected final PermissionManager permissionManager;

    protected final WorkflowsFeatureManager workflowsFeatureManager;

    protected final SpaceManager spaceManager;


    /**
     * Used when the framework creates the resource without injection; each manager is looked up
     * from the plugin container.
     */
    public AbstractRestSupportConsoleResource() {
        permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
        spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
    }

    public AbstractRestSupportConsoleResource(PermissionManager permissionManager, WorkflowsFeatureManager workflowsFeatureManager, SpaceManager spaceManager) {
        this.permissionManager = permissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.spaceManager = spaceManager;
    }

    /**
     * Command pattern to execute the API call and validate the permissions over the application or space.
     */
    public abstract class RestCommand {

        /**
         * When set, validate checks permissions against this space; when null, getValidationTarget
         * supplies the target.
         */
        private String spaceKey = null;

        /**
         * True when the class that declares this command's subclass, or the method it is declared
         * in, carries the annotation. The subclass must be a local or anonymous class declared
         * inside a method, because otherwise getEnclosingMethod returns null.
         */
        protected boolean hasAnnotation(Class clazz) {
            return null != getClass().getEnclosingClass().getAnnotation(clazz) || null != getClass().getEnclosingMethod().getAnnotation(clazz);
        }

        public RestCommand() {}
        public RestCommand(String spaceKey) {
            this.spaceKey = spaceKey;
        }

        /**
         * A method-level PermissionRequired takes precedence; otherwise the one declared directly
         * on the method's class is used, and null means no permission check.
         */
        protected PermissionRequired getAnnotationIfExists(Method method) {
            PermissionRequired annotation = method.getAnnotation(PermissionRequired.class);
            if (annotation != null) {
                return annotation;
            }
            return method.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
        }

        // If the Workflow app is not valid, we validate the Workflow Lite app
        protected RestCommand validate() throws ApplicationPermissionException {
            // allowed starts true, so an endpoint with neither app annotation passes; skip records
            // that the full app check has already succeeded.
            boolean allowed = true;
            boolean skip = false;

            if (hasAnnotation(WorkflowsAppRequired.class)) {
                allowed = workflowsFeatureManager.isWorkflowsApp();
                skip = allowed;
            }
            // Example: with both annotations on a Lite install, allowed first becomes false and is
            // then set true by the Lite check. With only the Lite annotation, the Lite check alone
            // decides.
            if (!skip && hasAnnotation(WorkflowsLiteAppRequired.class)) {
                allowed = workflowsFeatureManager.isWorkflowsLiteApp();
            }

            if (!allowed) {
                throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR + getClass().getEnclosingClass().getName() + ":" + getClass().getEnclosingMethod().getName());
            }

            final PermissionRequired annotation = getAnnotationIfExists(getClass().getEnclosingMethod());

            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // With a space key, every listed permission is checked against that space; otherwise
            // against getValidationTarget, which subclasses may override.
            Object target = spaceKey != null ? spaceManager.getSpace(spaceKey) : getValidationTarget();

            if (annotation != null) {
                // Every listed permission must be held. The first missing one throws, and its
                // message lacks the app prefix, so the response is 403.
                for (String permission : annotation.value()) {
                    if (!permissionManager.hasPermission(user, Permission.forName(permission), target)) {
                        throw new ApplicationPermissionException(user.getName() + " has no " + permission + " permission over " + target);
                    }
                }
            }
            return this;
        }

        /**
         * The default target is the whole application; it is used only when no space key was
         * given.
         */
        public Object getValidationTarget() {
            return PermissionManager.TARGET_APPLICATION;
        }

        /**
         * Execute API call and verify if has permissions
         */
        public final Response execute() {
            try {
                return validate().doExecute();
            } catch (ApplicationPermissionException e) {
                if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR)) {
                    return Response.status(Response.Status.NOT_FOUND).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
                return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
            } catch (Exception e) {
                // Any other failure from validation or doExecute is logged and returned as JSON
                // with status 500. The body holds the exception message, or a fixed fallback when
                // the message is null.
                log.warn("Cannot execute action", e);
                JSONObject error = new JSONObject();
                error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                error.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
            }
        }

        /**
         * Execution of the API call logic
         */
        public abstract Response doExecute();
    }

}
