// Stand-in for the host type com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent: a blog post was edited.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostUpdateEvent extends BlogPostEvent {
    /**
     * The previous version is kept here, but this stub has no getter for it, unlike Confluence's
     * class, which returns it from getOriginalBlogPost().
     */
    private final BlogPost originalBlogPost;

    public BlogPostUpdateEvent(Object source, BlogPost blogPost, BlogPost originalBlogPost) { this(source, blogPost, originalBlogPost, false); }

    public BlogPostUpdateEvent(Object source, BlogPost blogPost, BlogPost originalBlogPost, boolean suppressNotifications) {
        super(source, blogPost, suppressNotifications);
        this.originalBlogPost = originalBlogPost;
    }

    public boolean isMinorEdit() { return isSuppressNotifications(); }
}
