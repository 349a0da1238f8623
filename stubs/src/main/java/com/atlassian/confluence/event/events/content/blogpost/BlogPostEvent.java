// Stand-in for the host type com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent: an event about a blog post.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.BlogPost;

public abstract class BlogPostEvent extends ContentEvent {
    private final BlogPost blogPost;

    protected BlogPostEvent(Object source, BlogPost blogPost, boolean suppressNotifications) {
        super(source, suppressNotifications);
        this.blogPost = blogPost;
    }

    protected BlogPostEvent(Object source, BlogPost blogPost) { this(source, blogPost, false); }

    public BlogPost getBlogPost() { return blogPost; }

    @Override
    public ContentEntityObject getContent() { return blogPost; }
}
