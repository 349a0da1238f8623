// Stand-in for the host type com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent: a blog post was created.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostCreateEvent extends BlogPostEvent {
    public BlogPostCreateEvent(Object source, BlogPost blogPost) { super(source, blogPost); }

    public BlogPostCreateEvent(Object source, BlogPost blogPost, boolean suppressNotifications) { super(source, blogPost, suppressNotifications); }
}
