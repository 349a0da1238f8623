package com.brineren.confluence.workflow.permissions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Checks whether a user may see workflow drafts of a page, or the workflows of a space.
 */
public interface WorkflowPermissionManager {
    boolean canViewDrafts(final AbstractPage page, final ConfluenceUser user);

    boolean canViewWorkflows(final Space space, final ConfluenceUser user);

    /** True when the user holds SETSPACEPERMISSIONS on the space or is a Confluence administrator. */
    boolean canAdministerSpace(final Space space, final ConfluenceUser user);

    /** True when the user is a Confluence administrator. */
    boolean canAdministerConfluence(final ConfluenceUser user);
}
