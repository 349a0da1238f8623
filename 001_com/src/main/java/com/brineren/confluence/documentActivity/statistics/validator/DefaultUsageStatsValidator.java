/*
 * Checks the parameters of usage reports before they run: the current thread's authenticated user
 * must administer each requested space, or the whole site when no spaces are given. Date, state,
 * approval name and assignee values are checked for presence, order or existence. Each check
 * throws on its first failure and returns nothing else, except the space check, which also hands
 * back the resolved spaces.
 */
package com.brineren.confluence.documentActivity.statistics.validator;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DefaultUsageStatsValidator implements UsageStatsValidator {

    private final PermissionManager permissionManager;
    private final SpaceManager spaceManager;
    private final UserAccessor userAccessor;

    public DefaultUsageStatsValidator(
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport UserAccessor userAccessor) {
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public List<Space> validateSpaces(List<String> spaceKeys) throws WorkflowException {
        List<Space> spaces = new ArrayList<Space>();
        // The user comes from the request thread, so validateSpaces only works where Confluence
        // has set an authenticated user on that thread; otherwise it fails with WorkflowException.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (user == null) {
            throw new WorkflowException("Forbidden: No user has been specified. Cannot perform validation.");
        } else if (spaceKeys == null || spaceKeys.isEmpty()) {
            // Null or empty keys mean a site-wide report: a global administrator gets an empty
            // list back, and anyone else gets a WorkflowException.
            if (permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION)) {
                return spaces;
            } else {
                throw new WorkflowException("Forbidden: " + user.getName() + " has no global admin permission. Cannot perform validation.");
            }
        }

        // Keys are checked in order, and the first unknown key or unadministered space aborts the
        // whole call; a key given twice is added twice.
        for (String key : spaceKeys) {
            Space space = spaceManager.getSpace(key);
            if (space == null) {
                throw new IllegalArgumentException("Invalid space key " + key);
            }

            if (!permissionManager.hasPermission(user, Permission.ADMINISTER, space)) {
                throw new WorkflowException("Forbidden: " + user.getName() + " has no admin permission over " + space.getName());
            }

            spaces.add(space);
        }

        return spaces;
    }

    @Override
    public void validateDates(Long fromDate, Long toDate) throws IllegalArgumentException {
        // A missing bound is allowed; with both present, fromDate must be strictly earlier, so 5
        // and 5 throws while 4 and 5 passes.
        if (fromDate != null && toDate != null && fromDate >= toDate) {
            throw new IllegalArgumentException("fromDate must be greater than toDate parameter.");
        }
    }

    @Override
    public void validateState(String state) throws IllegalArgumentException {
        if (StringUtils.isEmpty(state)) {
            throw new IllegalArgumentException("state parameter must be non empty.");
        }
    }

    @Override
    public void validateApprovalName(String approvalName) {
        if (StringUtils.isEmpty(approvalName)) {
            throw new IllegalArgumentException("approvalName parameter must be non empty.");
        }
    }

    @Override
    public void validateAssignee(String assignee) {
        if (StringUtils.isEmpty(assignee)) {
            throw new IllegalArgumentException("Assignee parameter must be non empty.");
        }

        // Check provided username is from an existing user
        if (userAccessor.getUserByName(assignee) == null) {
            throw new IllegalArgumentException("Invalid username: " + assignee);
        }
    }
}
