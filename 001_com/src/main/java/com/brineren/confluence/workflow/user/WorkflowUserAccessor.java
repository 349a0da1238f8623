/*
 * Resolves Confluence users by name and exposes the fixed service users along with their avatar
 * URLs.
 */
package com.brineren.confluence.workflow.user;

import com.atlassian.confluence.user.ConfluenceUser;

public interface WorkflowUserAccessor {

    ConfluenceUser getUser(String username);

    ConfluenceUser getWorkflowsUser();
    String getAddonUserAvatarPath();
    String getWorkflowUserAvatarPath();
    ConfluenceUser getAddonUser();

}
