/*
 * Content event for an approval whose assignee was removed. It holds the check, page, page state,
 * partial flag and the removed assignment, all fixed at construction. getContent and
 * getAbstractPage return the same page. getState and getPageState return the same state object,
 * the latter keeping the PageState type for callers that need it. getApprovalName delegates to the
 * check, so it needs a non-null check.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.approval.ApprovalUnassignedEvent;
import com.brineren.workflow.model.Assignment;
import com.brineren.workflow.model.State;

public class DefaultApprovalUnassignedEvent extends ContentEvent implements ApprovalUnassignedEvent, InternalApprovalEvent
{
    private ApprovalCheck approval;
    private AbstractPage page;
    private PageState state;
    private boolean partial;
    private Assignment unassigned;

    public DefaultApprovalUnassignedEvent(Object source,  ApprovalCheck approval, AbstractPage page, PageState state, boolean partial, Assignment unassignedUser)
    {
        super(source);
        this.approval = approval;
        this.page = page;
        this.state = state;
        this.partial = partial;
        this.unassigned = unassignedUser;
    }

    @Override
    public ContentEntityObject getContent()
    {
        return page;
    }

    @Override
    public State getState()
    {
        return state;
    }

    public PageState getPageState()
    {
        return state;
    }

    @Override
    public boolean isPartial()
    {
        return partial;
    }

    @Override
    public ApprovalCheck getApprovalCheck()
    {
        return approval;
    }

    @Override
    public String getApprovalName()
    {
        return approval.getName();
    }

    @Override
    public AbstractPage getAbstractPage()
    {
        return page;
    }

    /**
     * Returns the assignment handed to the constructor as removed. The assigned events differ
     * here: they read the check's current assignment each time they are asked.
     */
    @Override
    public Assignment getAssignment() {
        return unassigned;
    }
}
