/*
 * Gates a REST command in two steps before its doExecute runs: first the app-edition check from
 * WorkflowsAppRequired and WorkflowsLiteAppRequired, then the application permissions that
 * PermissionRequired lists for the current thread's user. Both steps read annotations by
 * reflection on the method and class that enclose the subclass. A subclass must therefore be
 * declared inside a resource method, because getEnclosingMethod gives null otherwise and execute
 * dereferences it.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A REST command for resources without a base class of their own. Like the commands nested in the REST
 * bases, it is declared inside a resource method; the app annotations (method or class) decide whether
 * the resource exists (404 otherwise), and @PermissionRequired (method or class) whether the user may run
 * it on the application (403 otherwise).
 */
public abstract class RestCommand {

    /**
     * The 404 text appends the resource class name and method name, HTML-escaped.
     */
    private static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final PermissionManager permissionManager;

    public RestCommand(WorkflowsFeatureManager workflowsFeatureManager, PermissionManager permissionManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.permissionManager = permissionManager;
    }

    public abstract Response doExecute();

    public Response execute() {
        Method method = getClass().getEnclosingMethod();
        Class<?> resource = getClass().getEnclosingClass();
        boolean allowed = true;
        boolean full = false;
        // When the full app is required and licensed, full is true and the lite check is skipped.
        // A resource marked with both annotations is allowed under either edition: with the full
        // app missing, allowed becomes whatever isWorkflowsLiteApp gives.
        if (has(method, resource, WorkflowsAppRequired.class)) {
            full = allowed = workflowsFeatureManager.isWorkflowsApp();
        }
        if (!full && has(method, resource, WorkflowsLiteAppRequired.class)) {
            allowed = workflowsFeatureManager.isWorkflowsLiteApp();
        }
        if (!allowed) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(StringEscapeUtils.escapeHtml4(APPLICATION_PERMISSION_ERROR + resource.getName() + ":" + method.getName())).build();
        }
        // The method's annotation replaces the class's entirely; the two permission lists are
        // never merged.
        PermissionRequired required = method.getAnnotation(PermissionRequired.class) != null
                ? method.getAnnotation(PermissionRequired.class) : resource.getAnnotation(PermissionRequired.class);
        if (required != null) {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            // Every listed permission must hold, and the first one missing gives 403. An empty
            // list lets the command run.
            for (String permission : required.value()) {
                if (!permissionManager.hasPermission(user, Permission.forName(permission), PermissionManager.TARGET_APPLICATION)) {
                    return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(user + "")).build();
                }
            }
        }
        return doExecute();
    }

    private static boolean has(Method method, Class<?> resource, Class<? extends java.lang.annotation.Annotation> annotation) {
        return method.getAnnotation(annotation) != null || resource.getAnnotation(annotation) != null;
    }
}
