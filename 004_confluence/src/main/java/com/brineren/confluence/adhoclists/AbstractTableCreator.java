/*
 * Holds a PermissionManager and lets subclasses check whether the user bound to the current
 * request thread has VIEW permission on a given page.
 */
package com.brineren.confluence.adhoclists;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class AbstractTableCreator {

    private PermissionManager permissionManager;

    public AbstractTableCreator( PermissionManager permissionManager) {
        this.permissionManager = permissionManager;

    }

    protected boolean canView(AbstractPage page) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
    }
}
