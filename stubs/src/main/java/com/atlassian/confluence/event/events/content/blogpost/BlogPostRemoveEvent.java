// Stand-in for the host type com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent: a blog post was trashed.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostRemoveEvent extends BlogPostEvent {
    public BlogPostRemoveEvent(Object source, BlogPost blogPost) { super(source, blogPost); }
}
