/*
 * Content event for an expired approval due date, holding the approval check, page, page state and
 * partial flag given at construction. It satisfies both the shared due-date contract and
 * InternalApprovalEvent. getContent and getAbstractPage return the same page, and getState exposes
 * the PageState as a State. getApprovalName delegates to the check, so it needs a non-null check.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.ApprovalDueDateExpiredEvent;
import com.brineren.workflow.model.State;

public class DefaultApprovalDueDateExpiredEvent extends ContentEvent implements ApprovalDueDateExpiredEvent, InternalApprovalEvent
{
    private ApprovalCheck approval;
    private AbstractPage page;
    private PageState state;
    private boolean partial;

    public DefaultApprovalDueDateExpiredEvent(Object source, ApprovalCheck approval, AbstractPage page, PageState state, boolean partial)
    {
        super(source);
        this.approval=approval;
        this.page = page;
        this.state = state;
        this.partial = partial;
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


}
