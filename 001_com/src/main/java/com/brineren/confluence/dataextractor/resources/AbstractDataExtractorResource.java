package com.brineren.confluence.dataextractor.resources;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * This is the base class for all the Data Extractor related resources
 * It provides a command pattern implementation with authorization checks
 */
public abstract class AbstractDataExtractorResource {

    private static final Logger log = LoggerFactory.getLogger(AbstractDataExtractorResource.class);

    /**
     * execute() turns any ApplicationPermissionException whose message contains this text into 404
     * and all others into 403. App-license failures must use it, and user-permission messages must
     * not.
     */
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    protected final PermissionManager permissionManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;
    protected final SpaceManager spaceManager;

    /**
     * Constructor for the abstract data extractor resource class
     *
     * @param permissionManager       permission manager
     * @param workflowsFeatureManager feature manager
     * @param spaceManager            space manager
     */
    public AbstractDataExtractorResource(
            final PermissionManager permissionManager,
            final WorkflowsFeatureManager workflowsFeatureManager,
            final SpaceManager spaceManager
    ) {
        this.permissionManager = permissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.spaceManager = spaceManager;
    }

    /**
     * Abstract class that implements the command pattern
     */
    public abstract class RestCommand {

        /**
         * When null, permissions are checked against getValidationTarget() instead of a space.
         */
        private String spaceKey = null;

        /**
         * Checks the class that encloses the command and the method that declares it. A command
         * must be a local or anonymous class inside a method, since getEnclosingMethod() is null
         * otherwise.
         */
        protected boolean hasAnnotation(Class clazz) {
            return null != getClass().getEnclosingClass().getAnnotation(clazz) ||
                    null != getClass().getEnclosingMethod().getAnnotation(clazz);
        }

        /**
         * Default constructor
         */
        public RestCommand() {

        }

        /**
         * Constructor with space key
         *
         * @param spaceKey space key where the command will be executed
         */
        public RestCommand(final String spaceKey) {
            this.spaceKey = spaceKey;
        }

        /**
         * A method-level annotation wins over the class-level one. getDeclaredAnnotation does not
         * see annotations inherited from superclasses.
         */
        protected PermissionRequired getAnnotationIfExists(final Method doExecuteMethod) {
            final PermissionRequired permissionRequired = doExecuteMethod.getAnnotation(PermissionRequired.class);

            if (permissionRequired != null) {
                return permissionRequired;
            }

            // Finds permissions at class level
            return doExecuteMethod.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
        }

        /**
         * Validates the permissions before executing the command
         *
         * @return RestCommand
         * @throws ApplicationPermissionException if application does not have permission
         */
        protected RestCommand validate() throws ApplicationPermissionException {
            // With neither app annotation present no app check runs and the command passes this
            // stage.
            boolean hasPermissions = true;
            boolean workflowsAppAllowed = false;

            if (hasAnnotation(WorkflowsAppRequired.class)) {
                hasPermissions = workflowsFeatureManager.isWorkflowsApp();
                workflowsAppAllowed = hasPermissions;
            }

            // The lite app check only applies when the full app check did not already allow it
            if (!workflowsAppAllowed && hasAnnotation(WorkflowsLiteAppRequired.class)) {
                hasPermissions = workflowsFeatureManager.isWorkflowsLiteApp();
            }

            // Reached false only if every annotated app check failed, e.g. both annotations
            // present and neither app licensed.
            if (!hasPermissions) {
                throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR
                        + getClass().getEnclosingClass().getName() + ":" + getClass().getEnclosingMethod().getName());
            }

            // The required permissions come from the method that created the command, not from the
            // command class.
            final PermissionRequired permissionRequired = getAnnotationIfExists(getClass().getEnclosingMethod());
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // A space key takes precedence over the validation target; a key with no matching
            // space yields a null entity.
            final Object entity = this.spaceKey != null
                    ? spaceManager.getSpace(this.spaceKey)
                    : getValidationTarget();

            if (permissionRequired != null) {

                // Every listed permission must hold; the first missing one throws. An empty list
                // checks nothing.
                for (String permission : permissionRequired.value()) {
                    final boolean hasPermission = permissionManager.hasPermission(user, Permission.forName(permission), entity);

                    if (!hasPermission) {
                        throw new ApplicationPermissionException(user.getName() + " has no " + permission + " permission over " + entity);
                    }
                }
            }

            return this;
        }

        /**
         * Get the validation target
         *
         * @return Validation target attatched to this command
         */
        public Object getValidationTarget() {
            // Defaults to the whole application; override to check against a specific entity.
            return PermissionManager.TARGET_APPLICATION;
        }

        /**
         * Executes the command
         *
         * @return Rest response
         */
        public final Response execute() {
            // validate() throws before doExecute(), so business logic only runs after all checks
            // pass.
            try {
                return validate()
                        .doExecute();
            } catch (ApplicationPermissionException ape) {
                if (ape.getMessage().contains(APPLICATION_PERMISSION_ERROR)) {
                    return Response.status(Response.Status.NOT_FOUND).entity(ape.getMessage()).build();
                }
                return Response.status(Response.Status.FORBIDDEN).entity(ape.getMessage()).build();
            } catch (Exception e) {
                log.warn("Cannot execute action", e);
                JSONObject error = new JSONObject();
                error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                error.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(APPLICATION_JSON).build();
            }
        }

        /**
         * Implements the business logic for the command
         *
         * @return response
         */
        public abstract Response doExecute();
    }
}
