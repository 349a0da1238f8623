/*
 * Enforces access checks on REST requests, driven by the annotations on the called endpoint: page
 * checks run only when WorkflowVisibilityPermissionsRequired is present, space checks only when
 * PermissionRequired is present, and otherwise each public method returns without doing anything.
 * Page checks resolve each id through PageManager and test the request thread's authenticated user
 * for view permission. When the page's space has its history visibility set to contributors, they
 * also test for edit or space-admin rights. Space checks resolve each key through SpaceManager and
 * test the permission named by the annotation, and every refusal is raised as
 * ApplicationPermissionException at the first failing id or key.
 */
package com.brineren.confluence.documentActivity.rest.validator;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Registered under the bean name permissionValidator, so lookups by that name get this
 * implementation.
 */
@Component("permissionValidator")
public class DefaultPermissionValidator implements PermissionValidator {

    /**
     * Supplies the per-space history visibility setting that decides whether the contributors rule
     * applies to page checks.
     */
    private final WorkflowConfigurationManager workflowConfigurationManager;

    /**
     * Used only to run the edit-permission check with a read-only access exemption.
     */
    private final AccessModeService accessModeService;

    private final PermissionManager permissionManager;

    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    /**
     * Answers the SETSPACEPERMISSIONS check that marks a space admin in contributors mode.
     */
    private final SpacePermissionManager spacePermissionManager;

    public DefaultPermissionValidator(WorkflowConfigurationManager workflowConfigurationManager,
                                      @ComponentImport AccessModeService accessModeService,
                                      @ComponentImport PermissionManager permissionManager,
                                      @ComponentImport PageManager pageManager,
                                      @ComponentImport SpaceManager spaceManager,
                                      @ComponentImport SpacePermissionManager spacePermissionManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.accessModeService = accessModeService;
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    /**
     * Wraps the single id in a one-element list; a null id becomes a list holding only null, which
     * the shared check filters out and then rejects, so a null id fails whenever the page
     * annotation is present.
     */
    @Override
    public void validate(final Collection<Annotation> annotations, final Long pageId) throws ApplicationPermissionException {
        validateWorkflowVisibilityPermission(annotations, Collections.singletonList(pageId));
    }

    @Override
    public void validate(final Collection<Annotation> annotations) throws ApplicationPermissionException {
        validate(annotations, null);
    }

    @Override
    public void validatePages(final Collection<Annotation> annotations, final List<Long> pageIds) throws ApplicationPermissionException {
        validateWorkflowVisibilityPermission(annotations, pageIds);
    }

    @Override
    public void validateSpaces(final Collection<Annotation> annotations, final List<String> spaceKeys) throws ApplicationPermissionException {
        validateSpaceAdminPermission(annotations, spaceKeys);
    }

    private void validateWorkflowVisibilityPermission(final Collection<Annotation> annotations, final List<Long> pageIds)
            throws ApplicationPermissionException {
        // Without the page annotation no page or user is looked up at all.
        if (annotations.stream().noneMatch(a -> a.annotationType().equals(WorkflowVisibilityPermissionsRequired.class))) {
            return;
        }

        if (pageIds == null) {
            throw new ApplicationPermissionException("Forbidden: invalid page. Cannot perform validation.");
        }
        // Null ids are dropped before checking; a list such as [null, null] ends up empty and is
        // refused just like a missing list.
        final List<Long> ids = pageIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (ids.isEmpty()) {
            throw new ApplicationPermissionException("Forbidden: invalid page. Cannot perform validation.");
        }
        for (final Long pageId : ids) {
            AbstractPage target = null;
            if (pageId != null) {
                target = pageManager.getAbstractPage(pageId);
            }
            // The user comes from the current thread, so this must run on the thread serving the
            // authenticated request; with no logged-in user every id is refused.
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            // Contributors mode example: a user who cannot edit page 42 passes the next block only
            // with both SETSPACEPERMISSIONS on its space and view on the page, while a user who
            // can edit skips the admin test but still needs view below. In any other visibility
            // mode only the view check applies.
            if (user != null && target != null) {
                //in space admin and page editors mode, a user without edit permission must be a space admin with view permission
                if (hasSpaceAdminAndPageEditorsSettingEnabled(target.getSpaceKey())
                        && !canEdit(user, target) &&
                        (!spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", target.getSpace(), user) ||
                                !permissionManager.hasPermission(user, Permission.VIEW, target))
                ) {
                    throw new ApplicationPermissionException("Forbidden: The user has no edit permission on the page "
                            + pageId + " or is not a space admin with view permission.");
                }

                // Applied to every page in every mode, so edit rights alone never grant access
                // without view.
                if (!permissionManager.hasPermission(user, Permission.VIEW, target)) {
                    throw new ApplicationPermissionException("Forbidden: The user has no view permission on the page ".concat(pageId.toString()));
                }
            } else {
                // Reached when there is no user or PageManager returns no page for the id.
                throw new ApplicationPermissionException("Forbidden: No user or invalid page ".concat(pageId.toString()).concat(" has been specified. Cannot perform validation."));
            }
        }
    }

    /**
     * Each non-null key must name an existing space on which the user holds the permission that
     * the annotation names.
     */
    private void validateSpaceAdminPermission(final Collection<Annotation> annotations, final List<String> spaceKeys) throws ApplicationPermissionException {
        if (annotations.stream().noneMatch(a -> a.annotationType().equals(PermissionRequired.class))) {
            return;
        }
        // Null keys are skipped rather than refused, unlike an unknown key, which is refused
        // below.
        for (final String spaceKey : spaceKeys.stream().filter(Objects::nonNull).collect(Collectors.toList())) {
            Space space = null;
            if (spaceKey != null) {
                space = spaceManager.getSpace(spaceKey);
            }
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            if (user != null && space != null) {
                // Only the first PermissionRequired annotation and only the first name in its
                // value array are used; that name is turned into a Permission with
                // Permission.forName and tested against the space.
                final Optional<Annotation> annotation = annotations.stream().filter(it -> it.annotationType().equals(PermissionRequired.class)).findFirst();
                        if (!permissionManager.hasPermission(user, Permission.forName(((PermissionRequired) annotation.get()).value()[0]), space)) {
                            throw new ApplicationPermissionException(user.getName() + " has no admin permission over " + space);
                        }
            } else {
                throw new ApplicationPermissionException("Forbidden: No user or invalid space " + spaceKey + " has been specified. Cannot perform validation.");
            }
        }
    }

    private boolean hasEditPermissionOverrideSettingEnabled(final String spaceKey) {
        return WorkflowVisibilityInternal.ANY.equals(workflowConfigurationManager.getHistoryVisibility(spaceKey));
    }

    private boolean hasSpaceAdminAndPageEditorsSettingEnabled(final String spaceKey) {
        // True only when the space's history visibility is CONTRIBUTORS, the mode that adds the
        // edit-or-admin rule to page checks.
        return WorkflowVisibilityInternal.CONTRIBUTORS.equals(workflowConfigurationManager.getHistoryVisibility(spaceKey));
    }

    private boolean canEdit(final ConfluenceUser user, AbstractPage target) {

        // Runs the edit check under a read-only access exemption, so read-only access mode does
        // not by itself decide the result.
        return accessModeService.withReadOnlyAccessExemption(
                () -> permissionManager.hasPermission(user, Permission.EDIT, target)
        );
    }

}
