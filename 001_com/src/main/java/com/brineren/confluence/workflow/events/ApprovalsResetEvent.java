/*
 * Workflow event carrying a page and a workflow state, both fixed at construction. getContent
 * returns the page typed as ContentEntityObject, and getState returns the state; the class has no
 * other behaviour.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.WorkflowEvent;
import com.brineren.workflow.model.State;

public class ApprovalsResetEvent implements WorkflowEvent
{
    private final State          state;
    private final AbstractPage   abstractPage;

    public ApprovalsResetEvent( AbstractPage abstractPage, State state )
    {
        this.abstractPage = abstractPage;
        this.state = state;
    }

    @Override
    public ContentEntityObject getContent()
    {
        return abstractPage;
    }

    @Override
    public State getState()
    {
        return state;
    }

}
