/*
 * Adds each permission resolved from the macro parameters to the page one at a time, using the
 * base class's addPermission, which defers the change during page create, copy or edit actions.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;

import java.util.List;

public class AddRestrictionMacro extends AbstractPermissionMacro {
    public static final String MACRO_NAME = "add-restriction";

    @Override
    protected String getName() {
        return MACRO_NAME;
    }

    @Override
    public boolean mustProvideUserOrGroup() {
        return true;
    }

    @Override
    public void doAction(List<ContentPermission> contentPermissions, String type, ContentEntityObject ceo) {
        for (ContentPermission contentPermission : contentPermissions) {
            addPermission(contentPermission, ceo);
        }
    }
}
