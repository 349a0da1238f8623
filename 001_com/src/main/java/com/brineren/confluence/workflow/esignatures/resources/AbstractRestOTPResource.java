package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that validates a user is authenticated, a user has permissions over the resource,
 * and/or the application has permission over a resource (workflows lite app or workflows app). We also need to validate
 * whether the user is authorized for confluence credentials, prior to allowing access to the resource.
 * Introduces RestCommand class that wraps the validation and execution of the rest resources.
 */
@SuppressWarnings("unused")
public abstract class AbstractRestOTPResource
{

    private static final Logger log = LoggerFactory.getLogger(AbstractRestOTPResource.class);
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";
    protected final PermissionManager permissionManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;
    protected final ESignaturesConfigurationManager eSignaturesConfigurationManager;
    protected final ComalaI18nBean comalaI18nBean;

    /**
     * Takes every collaborator from PluginContainerManager.
     */
    public AbstractRestOTPResource()
    {
        this(PluginContainerManager.getComponent(PermissionManager.class),
                PluginContainerManager.getComponent(WorkflowsFeatureManager.class),
                PluginContainerManager.getComponent(ESignaturesConfigurationManager.class),
                PluginContainerManager.getComponent(ComalaI18nBean.class));
    }

    public AbstractRestOTPResource(final PermissionManager permissionManager,
                                   final WorkflowsFeatureManager workflowsFeatureManager,
                                   final ESignaturesConfigurationManager eSignaturesConfigurationManager,
                                   final ComalaI18nBean comalaI18nBean)
    {
        this.permissionManager = permissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * As in the base resource, subclasses must be declared inside the resource method, because the
     * checks read the enclosing class and enclosing method.
     */
    public abstract class RestCommand
    {


        protected boolean hasAnnotation(final Class clazz)
        {
            return null != getClass().getEnclosingClass().getAnnotation(clazz) ||
                    null != getClass().getEnclosingMethod().getAnnotation(clazz);
        }

        /**
         * Method-level annotation wins over the class-level one. Only the declaring class is
         * consulted, not its superclasses.
         */
        protected PermissionRequired getAnnotationIfExists(final Method method)
        {
            PermissionRequired annotation = method.getAnnotation(PermissionRequired.class);
            if (annotation != null)
            {
                return annotation;
            }
            return method.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
        }


        protected RestCommand validate() throws ApplicationPermissionException
        {
            // No app annotation means the app check passes. Both annotations mean either app is
            // enough.
            boolean found = true, done = false;
            if (hasAnnotation(WorkflowsAppRequired.class))
            {
                found = workflowsFeatureManager.isWorkflowsApp();
                // the lite app check still applies when the full app is not available
                done = found;
            }

            if (!done && hasAnnotation(WorkflowsLiteAppRequired.class))
            {
                found = workflowsFeatureManager.isWorkflowsLiteApp();
            }

            if (!found)
            {
                // The prefix marks this as an app failure, which execute maps to 404.
                throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR + getClass().getEnclosingClass().getName() +
                        ":" + getClass().getEnclosingMethod().getName());
            }

            // if method defines permissions, those must be intersected with the user for the permissions over targets in order to validate
            // role permissions over targets (more than in GLOBAL scope).
            final PermissionRequired annotation = getAnnotationIfExists(getClass().getEnclosingMethod());
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            final Object target = getValidationTarget();

            if (annotation != null)
            {
                // All listed permissions are required, checked in order until the first failure.
                for (final String name : annotation.value())
                {
                    final Permission permission = Permission.forName(name);
                    if (!permissionManager.hasPermission(user, permission, target))
                    {
                        throw new ApplicationPermissionException((user != null ? user.getName() : "Anonymous user") + " has no " + name + " permission over " + target);
                    }
                }
            }

            // The credential mode is checked after the app and permission checks, so a caller
            // lacking permission sees that failure first. A null mode (never saved) or
            // "confluence" blocks every OTP endpoint; any other saved mode, such as "otp", lets it
            // run.
            final String credentials = eSignaturesConfigurationManager.getESignaturesCredentials();
            if (credentials == null || credentials.equals(ESignatureCredentials.Credentials.CONFLUENCE.getValue())) {
                // This message lacks the application prefix, so execute answers 403, not 404.
                throw new ApplicationPermissionException("Signing Token Credentials are not enabled");
            }

            return this;
        }

        /**
         * Gets the Confluence domain object over which the validation will be done.
         *
         * @return the target of the permission validation
         */
        public Object getValidationTarget()
        {
            return PermissionManager.TARGET_APPLICATION;
        }

        /**
         * Method called to validate user and user's permissions over a resource and execute the resource request
         */
        public final Response execute()
        {
            try
            {
                return validate().doExecute();
            }
            catch (final ApplicationPermissionException e)
            {
                // App failures are reported as 404; user permission and disabled-credential
                // failures are reported as 403.
                if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR)){
                    return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
                }
                return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build();
            }
            catch(final Exception e)
            {
                // Logged with its stack trace, then reported to the client as a 500 JSON body with
                // the message or a fixed fallback.
                log.error("Exception caught during signing token setup process", e);

                JSONObject errorResponse = new JSONObject();
                errorResponse.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                errorResponse.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");

                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(errorResponse.toString())
                        .type(MediaType.APPLICATION_JSON).build();
            }
        }

        /**
         * Unlike the base class, doExecute may throw checked exceptions. They reach the generic
         * handler in execute and become a 500.
         */
        public abstract Response doExecute() throws Exception;
    }
}
