/*
 * Enforces application-level permissions for the Confluence user bound to the current thread. The
 * collection-only validate reads that user and hands it, with the endpoint's annotations, to
 * hasPermission. hasPermission first checks each permission named by a PermissionRequired
 * annotation and then requires the administer permission on the application. A failure raises
 * ApplicationPermissionException, either naming the missing permission or with a generic forbidden
 * message.
 */
package com.brineren.confluence.cloud.migration.rest.validator;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;

public class AdminPermissionValidator implements PermissionValidator {
    /**
     * Answers both the annotation-listed permission checks and the final administer check, always
     * against the application target.
     */
    private final PermissionManager permissionManager;

    public AdminPermissionValidator(final PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public void validate(final Collection<Annotation> annotations, final Long pageId) throws ApplicationPermissionException {
    }

    @Override
    public void validate(final Collection<Annotation> annotations) throws ApplicationPermissionException {
        // The user can be null when nobody is authenticated; it is still passed on, and the error
        // message then says "Anonymous user".
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!hasPermission(annotations, user)) {
            // Reached only when every annotation-listed permission passed but administer is
            // lacking, because a missing listed permission throws its own message first.
            throw new ApplicationPermissionException("Forbidden: The user has no admin permission on the application.");
        }
    }

    @Override
    public void validatePages(Collection<Annotation> annotations, List<Long> pageIds) {

    }

    @Override
    public void validateSpaces(Collection<Annotation> annotations, List<String> spaceKeys) {

    }

    /*
    Checks any required application permissions, then whether the user is an administrator
     */
    private boolean hasPermission(final Collection<Annotation> annotations, final ConfluenceUser user) throws ApplicationPermissionException {
        // The match is on annotationType(), and only the first PermissionRequired found is used;
        // with none present, only the administer check applies.
        final PermissionRequired annotation = (PermissionRequired) annotations.stream().filter(a -> a.annotationType().equals(PermissionRequired.class))
                .findFirst().orElse(null);

        if (annotation != null) {
            // Permissions are checked in declared order and the first missing one throws, so for
            // value {"A","B"} with A missing, B is never checked.
            for (final String permission : annotation.value()) {
                if (!permissionManager.hasPermission(user, Permission.forName(permission), PermissionManager.TARGET_APPLICATION)) {
                    throw new ApplicationPermissionException((user == null ? "Anonymous user" : user.getName()) + " has no " + permission + " permission over " + PermissionManager.TARGET_APPLICATION);
                }
            }

        }

        // The administer check runs even after all listed permissions pass, so an annotation can
        // add requirements but never lift this one.
        return permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }
}
