// Stand-in for the host type com.atlassian.confluence.spaces.actions.SpaceAdminAction: base of the space
// administration actions; only space administrators may run them.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.security.Permission;

public abstract class SpaceAdminAction extends AbstractSpaceAction {

    @Override
    public boolean isPermitted() {
        return permissionManager != null && getSpace() != null
                && permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace());
    }
}
