/*
 * Removes the resolved user and group permissions from the page; with none given, it removes every
 * permission of the requested type.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;

import java.util.List;

public class RemoveRestrictionMacro extends AbstractPermissionMacro {
    public static final String MACRO_NAME = "remove-permission";

    @Override
    protected String getName() {
        return MACRO_NAME;
    }

    @Override
    public boolean mustProvideUserOrGroup() {
        return false;
    }

    @Override
    public void doAction(List<ContentPermission> contentPermissions, String type, ContentEntityObject ceo) {
        // An empty list happens only when no names were given, because the base execute throws for
        // this macro when names fail to resolve.
        if (contentPermissions.size() > 0)
            for (ContentPermission contentPermission : contentPermissions) {
                removePermission(contentPermission, ceo);
            }
        else {
            removePermissions(type, ceo);
        }
    }
}
