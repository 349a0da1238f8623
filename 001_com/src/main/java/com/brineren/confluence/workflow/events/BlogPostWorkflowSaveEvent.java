/*
 * Gives blog post events a distinct Confluence event type; its constructor hands the source, blog
 * post and notification flag unchanged to BlogPostEvent.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;

public class BlogPostWorkflowSaveEvent extends BlogPostEvent
{
    public BlogPostWorkflowSaveEvent(Object source, BlogPost blogPost, boolean suppressNotifications)
    {
        super(source, blogPost, suppressNotifications);
    }
}
