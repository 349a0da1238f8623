package com.brineren.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;

import java.util.List;

/**
 * Something whose assignees are picked from a set of users and groups.
 */
public interface Selectable
{
    Selector getSelector();

    /**
     * The users and groups that may be chosen, and how many assignees are needed.
     */
    interface Selector
    {
        List<ConfluenceUser> getUsers();

        List<Group> getGroups();

        int getMinAssignees();

        int getMaxAssignees();

        boolean isFixed();

        boolean isOneApproverOnly();
    }
}
