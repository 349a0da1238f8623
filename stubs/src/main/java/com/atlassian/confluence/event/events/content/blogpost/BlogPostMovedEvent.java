// Stand-in for the host type com.atlassian.confluence.event.events.content.blogpost.BlogPostMovedEvent: a blog post moved to another space.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.spaces.Space;

public class BlogPostMovedEvent extends BlogPostEvent {
    private final Space oldSpace;
    private final Space newSpace;

    public BlogPostMovedEvent(Object source, BlogPost blogPost, Space oldSpace, Space newSpace) {
        super(source, blogPost);
        this.oldSpace = oldSpace;
        this.newSpace = newSpace;
    }

    public Space getOldSpace() { return oldSpace; }
    public Space getNewSpace() { return newSpace; }
}
