/*
 * Base for negatable conditions that name users or groups. On top of Condition, it declares three
 * lookups: the users or groups a selector may choose, the same choice resolved to Confluence
 * users, and the names that are required.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Entity;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.Collection;

public abstract class AbstractUserGroupApproverCondition extends Condition {

    public AbstractUserGroupApproverCondition(boolean not) {
        super(not);
    }

    public abstract Collection<Entity> getSelectableUsersOrGroups(ValueStore valueStore, Selector selector) throws WorkflowException;

    public abstract ConfluenceUser[] getSelectableUsers(ValueStore valueStore, Selector selector, boolean ignoreExceptions) throws WorkflowException;

    public abstract String[] getRequiredUsersOrGroups(ValueStore valueStore, Selector selector) throws WorkflowException;
}
