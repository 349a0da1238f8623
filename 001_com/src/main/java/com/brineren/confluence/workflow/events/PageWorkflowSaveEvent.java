/*
 * Gives page events a distinct Confluence event type, passing the source, page and notification
 * flag unchanged to PageEvent and adding no state.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;

public class PageWorkflowSaveEvent extends PageEvent
{
    public PageWorkflowSaveEvent(Object source, Page page, boolean suppressNotifications)
    {
        super(source, page, suppressNotifications);
    }
}
