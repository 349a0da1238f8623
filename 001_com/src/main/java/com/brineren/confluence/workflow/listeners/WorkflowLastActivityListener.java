/*
 * Refreshes the cached recent-activity date of a page or blog post to the current time whenever a
 * workflow event concerns one, or when Confluence reports a page or blog post being created or
 * updated. The event publisher is handed to the base listener class, and the activity manager
 * receives every date.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.workflow.event.WorkflowEvent;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class WorkflowLastActivityListener extends WorkflowsListener {

    protected final ActivityManager activityManager;

    public WorkflowLastActivityListener(@ComponentImport EventPublisher eventPublisher,
                                        ActivityManager activityManager) {
        super(eventPublisher);
        this.activityManager = activityManager;
    }

    @EventListener
    public void workflowEvent(WorkflowEvent event) {
        if(event.getContent() != null && event.getContent() instanceof AbstractPage) {
                activityManager.setRecentActivityDateCache((AbstractPage) event.getContent(), new Date());
        }
    }

    @EventListener
    public void pageCreatedEvent(PageCreateEvent event) {
        confluenceContentEvent(event);
    }

    @EventListener
    public void blogCreateEvent(BlogPostCreateEvent event) {
        confluenceContentEvent(event);
    }

    @EventListener
    public void pageUpdatedEvent(PageUpdateEvent event) {
        confluenceContentEvent(event);
    }

    @EventListener
    public void blogUpdatedEvent(BlogPostUpdateEvent event) {
        confluenceContentEvent(event);
    }

    /**
     * Shared by the four create and update handlers. The event's content is passed on without a
     * type check, and the date is taken when the event is handled, not from the event itself.
     */
    protected void confluenceContentEvent(ContentEvent event) {
        activityManager.setRecentActivityDateCache(event.getContent(), new Date());
    }
}
