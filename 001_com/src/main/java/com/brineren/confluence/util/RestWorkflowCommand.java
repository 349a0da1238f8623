/*
 * Runs doExecute only after checking that the current user may view the workflows of each listed
 * space, when the enclosing resource method or class carries
 * WorkflowVisibilityPermissionsRequired. Like RestCommand, a subclass must be declared inside a
 * method, since the annotation lookup starts from getEnclosingMethod. The check itself uses only
 * the space manager and the workflow permission manager.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;

import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A REST command over workflow data of spaces. Declared inside a resource method: when the method
 * or resource carries @WorkflowVisibilityPermissionsRequired, the user must be able to view the
 * workflows of every given space (403 otherwise) before the command runs.
 */
public abstract class RestWorkflowCommand {

    /**
     * Kept protected for subclasses; execute does not use these two.
     */
    protected final WorkflowsFeatureManager workflowsFeatureManager;
    protected final PermissionManager permissionManager;
    private final WorkflowPermissionManager workflowPermissionManager;
    private final SpaceManager spaceManager;

    public RestWorkflowCommand(WorkflowsFeatureManager workflowsFeatureManager, PermissionManager permissionManager,
                               WorkflowPermissionManager workflowPermissionManager, SpaceManager spaceManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.permissionManager = permissionManager;
        this.workflowPermissionManager = workflowPermissionManager;
        this.spaceManager = spaceManager;
    }

    public abstract Response doExecute();

    /**
     * A null key list skips the check, and an empty list passes it. Keys are checked in order.
     * With ["A","B"], where A is viewable and B exists but is not, the result is a 403 naming B.
     */
    public Response execute(List<String> spaceKeys) {
        boolean visibilityRequired = getClass().getEnclosingMethod().getAnnotation(WorkflowVisibilityPermissionsRequired.class) != null
                || getClass().getEnclosingClass().getAnnotation(WorkflowVisibilityPermissionsRequired.class) != null;
        if (visibilityRequired && spaceKeys != null) {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            for (String spaceKey : spaceKeys) {
                // Unknown spaces are left to the request validation.
                Space space = spaceManager.getSpace(spaceKey);
                if (space != null && !workflowPermissionManager.canViewWorkflows(space, user)) {
                    return Response.status(Response.Status.FORBIDDEN)
                            .entity(StringEscapeUtils.escapeHtml4("No workflow visibility over the space " + spaceKey)).build();
                }
            }
        }
        return doExecute();
    }
}
