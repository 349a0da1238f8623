package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Entity;
import com.brineren.confluence.workflow.model.Selector;
import com.brineren.workflow.model.Selectable;

import java.util.Collection;

/**
 * Turns selectors into required or selectable users and UI models. Failures surface as
 * WorkflowException.
 */
public interface SelectorManager
{
    /*
     * Suffix for value names belonging to a selector
     */
    public static final String VALUENAME_SUFFIX    =  "selection";

    public String[] getRequiredUsersNames(Selector selector, com.brineren.confluence.workflow.ValueStore scope)
            throws WorkflowException;

    public Collection<Entity> getSelectableUsersOrGroups(Selector     selector, ValueStore valueStore) throws WorkflowException;


    public ConfluenceUser[] getSelectableUsers(com.brineren.confluence.workflow.ValueStore scope,
            Selector selector, boolean ignoreExceptions) throws WorkflowException;

    /**
     * Looks up by page and approval name alone, without a value store.
     */
    public String[] getSelectedApprovers(AbstractPage page, String approvalName);

    /**
     * @return UI presentation model to be used rendering the Selector.
     */
    public Selectable.Selector makeUiSelector(Selector selector, ValueStore valueStore)
            throws WorkflowException;

}
