/*
 * Decides whether a user may see workflow drafts and workflow details for a page or space, and
 * whether they may administer a space or the whole instance. Both view checks first read the
 * space's history visibility from the workflow configuration manager. ANY grants access to anyone
 * with plain view permission. CONTRIBUTORS requires edit rights, SETSPACEPERMISSIONS on the space,
 * or Confluence administration. Any other visibility value, or a null page or space, yields false.
 * The edit checks run through the access-mode wrapper's read-only exemption.
 */
package com.brineren.confluence.workflow.permissions;

import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.compatibility.readonlymode.AccessModeServiceWrapper;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;

public class DefaultWorkflowPermissionManager implements WorkflowPermissionManager {
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final PermissionManager permissionManager;
    private final SpacePermissionManager spacePermissionManager;
    private final AccessModeServiceWrapper accessModeServiceWrapper;

    public DefaultWorkflowPermissionManager(
            WorkflowConfigurationManager workflowConfigurationManager,
            PermissionManager permissionManager,
            SpacePermissionManager spacePermissionManager,
            AccessModeServiceWrapper accessModeServiceWrapper) {
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.permissionManager = permissionManager;
        this.spacePermissionManager = spacePermissionManager;
        this.accessModeServiceWrapper = accessModeServiceWrapper;
    }

    @Override
    public boolean canViewDrafts(final AbstractPage page, final ConfluenceUser user) {
        if (page != null) {
            // A page that is not the latest version is judged by the space of its latest version,
            // so every historical version of a page gets the same visibility setting.
            final String spaceKey =
                    page.isLatestVersion() ? page.getSpaceKey() : page.getLatestVersion().getSpaceKey();
            final WorkflowVisibilityInternal visibility =
                    this.workflowConfigurationManager.getHistoryVisibility(spaceKey, true);
            if (WorkflowVisibilityInternal.ANY.equals(visibility)) {
                return permissionManager.hasPermission(user, Permission.VIEW, page);
            } else if (WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility)) {
                // A ServiceException from any of the three checks turns into a denial rather than
                // reaching the caller.
                try {
                    // The checks short-circuit left to right: a user who can edit the page is
                    // admitted without the space-permission or administrator lookups running.
                    return canEdit(user, page)
                            || spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", page.getSpace(), user)
                            || permissionManager.isConfluenceAdministrator(user);
                } catch (ServiceException e) {
                    return false;
                }
            }
        }
        return false;
    }

    private boolean canEdit(ConfluenceUser user, AbstractPage page) {
        // The edit check runs inside the wrapper's read-only access exemption. The wrapper hands
        // back the lambda's Boolean as it is.
        return accessModeServiceWrapper.withReadOnlyAccessExemption(() -> permissionManager.hasPermission(user, Permission.EDIT, page));
    }

    /**
     * Either space permission is enough, so a user who holds only EDITBLOG still counts as a
     * contributor for the whole space. The check runs inside the same exemption as canEdit.
     */
    private boolean canEditAndCreate(ConfluenceUser user, Space space) {
        return accessModeServiceWrapper.withReadOnlyAccessExemption(() ->
                spacePermissionManager.hasPermission("EDITSPACE", space, user) ||
                spacePermissionManager.hasPermission("EDITBLOG", space, user)
        );
    }

    @Override
    public boolean canViewWorkflows(final Space space, final ConfluenceUser user) {
        if (space != null) {
            final WorkflowVisibilityInternal visibility =
                    this.workflowConfigurationManager.getHistoryVisibility(space.getKey(), true);
            if (WorkflowVisibilityInternal.ANY.equals(visibility)) {
                return spacePermissionManager.hasPermission("VIEWSPACE", space, user);
            } else if (WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility)) {
                // This branch has no ServiceException handler, so such an exception from these
                // checks reaches the caller instead of becoming false.
                return canEditAndCreate(user, space)
                        || spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user)
                        || permissionManager.isConfluenceAdministrator(user);
            }
        }
        return false;
    }

    @Override
    public boolean canAdministerSpace(final Space space, final ConfluenceUser user) {
        // A null user or space is denied before any permission manager is consulted.
        if (user == null || space == null) {
            return false;
        }
        return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user)
                || permissionManager.isConfluenceAdministrator(user);
    }

    @Override
    public boolean canAdministerConfluence(final ConfluenceUser user) {
        // A null user short-circuits to false, so isConfluenceAdministrator is never called with
        // null.
        return user != null && permissionManager.isConfluenceAdministrator(user);
    }
}
