package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Abstract class that validates a user is authenticated, a user has permissions over the resource,
 * and/or the application has permission over a resource (workflows lite app or workflows app).
 * Introduces RestCommand class that wraps the validation and execution of the rest resources.
 */
public abstract class AbstractRestESignaturesResource {

    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    protected final PermissionManager permissionManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;

    public AbstractRestESignaturesResource(PermissionManager permissionManager,
                                           WorkflowsFeatureManager workflowsFeatureManager) {
        this.permissionManager = permissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    /**
     * Subclasses must be anonymous or local classes declared inside the resource method. The
     * checks read annotations from the enclosing class and enclosing method, and
     * getEnclosingMethod is null for any other kind of class.
     */
    public abstract class RestCommand {
        /**
         * A class-level and a method-level annotation count equally; either one is enough.
         */
        protected boolean hasAnnotation(Class clazz) {
            if (null != getClass().getEnclosingClass().getAnnotation(clazz) ||
                    null != getClass().getEnclosingMethod().getAnnotation(clazz)) {
                return true;
            }
            return false;
        }

        protected PermissionRequired getAnnotationIfExists(Method method) {
            PermissionRequired annotation = method.getAnnotation(PermissionRequired.class);
            if (annotation != null) {
                return annotation;
            }
            // A method-level PermissionRequired replaces the class-level one rather than adding to
            // it. Only the declaring class is read, not its superclasses.
            return method.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
        }

        protected RestCommand validate() throws ApplicationPermissionException {
            // With no app annotation, found stays true and the app check passes. With both
            // annotations either app suffices; with only the lite one, the lite app is required.
            boolean found = true, done = false;
            if (hasAnnotation(WorkflowsAppRequired.class)) {
                found = workflowsFeatureManager.isWorkflowsApp();
                // the lite app check still applies when the full app is not available
                done = found;
            }

            if (!done && hasAnnotation(WorkflowsLiteAppRequired.class)) {
                found = workflowsFeatureManager.isWorkflowsLiteApp();
            }

            if (!found) {
                // execute relies on this message prefix to answer 404 instead of 403, so only
                // app-check failures should start with it.
                throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR + getClass().getEnclosingClass().getName() +
                        ":" + getClass().getEnclosingMethod().getName());
            }

            // if method defines permissions, those must be intersected with the user for the permissions over targets in order to validate
            // role permissions over targets (more than in GLOBAL scope).
            PermissionRequired annotation = getAnnotationIfExists(getClass().getEnclosingMethod());
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            final Object target = getValidationTarget();

            if (annotation != null) {
                // Every listed permission must hold, not just one. The first missing permission
                // aborts with 403.
                for (String name : annotation.value()) {
                    final Permission permission = Permission.forName(name);
                    if (!permissionManager.hasPermission(user, permission, target)) {
                        throw new ApplicationPermissionException((user != null ? user.getName() : "anonymous") + " has no " + name + " permission over " + target);
                    }
                }
            }

            return this;
        }

        /**
         * Gets the Confluence domain object over which the validation will be done.
         *
         * @return the target of the permission validation
         */
        public Object getValidationTarget() {
            return PermissionManager.TARGET_APPLICATION;
        }

        /**
         * Method called to validate user and user's permissions over a resource and execute the resource request
         */
        public final Response execute() {
            try {
                return validate().doExecute();
            }
            catch (final ApplicationPermissionException e) {
                // A missing app looks like a missing endpoint (404), while a missing user
                // permission is 403.
                if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR)){
                    return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
                }
                return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build();
            }
            catch(final Exception e){
                e.printStackTrace();
                JSONObject errorResponse = new JSONObject();
                errorResponse.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                errorResponse.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");

                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(errorResponse.toString())
                        .type(MediaType.APPLICATION_JSON).build();
            }
        }

        /**
         * Runs only after validate has passed.
         */
        public abstract Response doExecute();
    }
}
