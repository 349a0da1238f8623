/*
 * Checks that the current Confluence user holds application-level permissions, raising
 * ApplicationPermissionException when they do not. Only the single-argument validate does any
 * checking; the overloads for a context id, pages and spaces return without checking. That check
 * looks up the user from the request thread, tests every permission named by a PermissionRequired
 * annotation, and then always requires ADMINISTER on the application.
 */
package com.brineren.confluence.workflow.usage.rest.validator;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component("adminPermissionValidator")
public class AdminPermissionValidator implements PermissionValidator {
    private final PermissionManager permissionManager;

    public AdminPermissionValidator(@ComponentImport PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public void validate(Collection<Annotation> annotationsSet, Long contextId) throws ApplicationPermissionException {
        // No implementation required
    }

    @Override
    public void validate(Collection<Annotation> annotationsSet) throws ApplicationPermissionException {
        // The user is taken from the current request thread and is null for anonymous requests.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // A false result, meaning the user lacks ADMINISTER, gets this generic message. A missing
        // listed permission has already thrown its own, more specific message inside
        // hasPermission.
        if (!hasPermission(annotationsSet, user))
            throw new ApplicationPermissionException("Forbidden: The user has no admin permission on the application.");
    }

    @Override
    public void validatePages(Collection<Annotation> annotationsSet, List<Long> pageIds) {
        // No implementation required

    }

    @Override
    public void validateSpaces(Collection<Annotation> annotationsSet, List<String> spaceKeyList) {
        // No implementation required
    }

    private boolean hasPermission(Collection<Annotation> permissionRequired, ConfluenceUser user) throws ApplicationPermissionException {
        // Only the first PermissionRequired annotation in the collection is used, and any others
        // are ignored.
        PermissionRequired permission = (PermissionRequired) permissionRequired.stream().filter(annotation -> annotation.annotationType().equals(PermissionRequired.class)).findFirst().
                orElse(null);
        if (Objects.nonNull(permission)) {
            // Each listed permission name is checked against the application in order, and the
            // first one the user lacks throws at once.
            for (String permissionString : permission.value()) {
                if (!permissionManager.hasPermission(user, Permission.forName(permissionString), PermissionManager.TARGET_APPLICATION)) {
                    // anonymous requests have no user
                    String userName = user == null ? "anonymous" : user.getName();
                    throw new ApplicationPermissionException(userName + " has no " + permissionString + " permission over " + PermissionManager.TARGET_APPLICATION);
                }
            }
        }
        // ADMINISTER is required even when no PermissionRequired annotation is found or all listed
        // permissions pass. With value {"ADMINISTER"}, the same check therefore runs twice.
        return permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }
}
